/*
 * Stands in for the native host program that embeds the tracker library: when loaded it
 * registers its event handler as nativeEventHandler of every smx.tracker.event.Native*Listener
 * class, and prints each event it receives as "native <peer pointer> <event class>".
 */
#include <jni.h>
#include <stdio.h>

static void JNICALL handle(JNIEnv *env, jobject listener, jobject event, jlong peer)
{
    jclass cls = (*env)->GetObjectClass(env, event);
    jmethodID getName = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cls),
            "getSimpleName", "()Ljava/lang/String;");
    jstring name = (jstring) (*env)->CallObjectMethod(env, cls, getName);
    const char *s = (*env)->GetStringUTFChars(env, name, NULL);
    printf("native %#llx %s\n", (unsigned long long) peer, s);
    fflush(stdout);
    (*env)->ReleaseStringUTFChars(env, name, s);
}

static const char *listeners[] = { "Alarm", "Application", "BkndMeasureData", "Busy", "Change",
        "CommandComplete", "Connect", "Diagnostic", "MeasureData", "ProbeButton", "Status", "VideoData" };

/* RegisterNatives, unlike exported Java_... names, works whichever class loader loads the library. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    JNINativeMethod method = { "nativeEventHandler", "(Ljava/util/EventObject;J)V", (void *) handle };
    char name[80];
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8) != JNI_OK)
        return JNI_ERR;
    for (size_t i = 0; i < sizeof listeners / sizeof *listeners; i++) {
        snprintf(name, sizeof name, "smx/tracker/event/Native%sListener", listeners[i]);
        jclass cls = (*env)->FindClass(env, name);
        if (cls == NULL || (*env)->RegisterNatives(env, cls, &method, 1) != 0)
            return JNI_ERR;
    }
    return JNI_VERSION_1_8;
}
