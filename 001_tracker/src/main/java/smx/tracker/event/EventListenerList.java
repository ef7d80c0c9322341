package smx.tracker.event;

/**
 * Holds listeners as [class, listener] pairs. getListenerList returns an array that is replaced,
 * never changed, on add and remove, so it can be scanned without a lock.
 */
public class EventListenerList extends javax.swing.event.EventListenerList {
}
