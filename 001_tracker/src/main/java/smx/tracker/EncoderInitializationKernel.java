/*
 * Calibrates angular encoders from a traverse of samples, each holding an encoder reading (pu), an
 * index flag (iv) and sine/cosine pairs from three read heads. EncoderDatumParameters finds the
 * flag's leading and trailing edges and picks a datum sample midway in the widest gap between
 * phase wraps. It returns that sample's offset from the leading edge, its mean head phase, a
 * reference reading and an adjusted zero angle. The two traverse methods take such a datum (pIV,
 * pIP, pQREF), fit averaged head phase linearly against wrapped encoder reading, and return a
 * corrected zero offset pQ0. Each public method stores its writer in the shared static logWriter
 * that all log helpers use.
 */
package smx.tracker;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class EncoderInitializationKernel
{
		/**
		 * Shared by every log helper; each public method overwrites it on entry, and a null value
		 * silences all logging.
		 */
		static PrintWriter logWriter;

		/**
		 * Returns null when no sample has flag 1, or no later sample has flag 0; otherwise returns
		 * four values, laid out at result[0..3] below.
		 */
		public static double[] EncoderDatumParameters(PrintWriter logWriter,
											          double[] pu, long[] iv,
											          double[] snp1, double[] csp1,
											          double[] snp2, double[] csp2,
											          double[] snp3, double[] csp3,
											          double pZE0, double zeF, double zeB,
											          String axis)
	{
		EncoderInitializationKernel.logWriter = logWriter;
		Date date = new Date();
		log(date);log(",");log("Begin,EncoderDatumParameters,V01,");logln(axis);
		int iLE = -1;
		for(int i=0; i<iv.length; i++){
			if(iv[i] == 1){iLE = i; log("leading edge,"); logln(iLE); break;}
		}
		if(iLE == -1){logln("ERROR,leading edge not found."); log(date);log(",");logln("End,EncoderDatumParameters,");return null;}	
		int iTE = -1;
		// The trailing edge is the first sample after the leading edge whose flag is 0.
		for(int i=iLE+1; i<iv.length; i++){
			if(iv[i] == 0){iTE = i; log("trailing edge,"); logln(iTE); break;}
		}
		if(iTE == -1){logln("ERROR,trailing edge not found."); log(date);log(",");logln("End,EncoderDatumParameters,");return null;}	
		// Holds at most five points: the leading edge, at most one wrap per read head, and the
		// trailing edge.
		int[] iCPArray = new int[5];
		iCPArray[0] = iLE; int[] iCP = iCPArray;
		int iCPCount = 1;
		double at0 = 0;
		// Two consecutive atan2 values that differ by more than PI mark a wrap across plus or
		// minus PI. Only the first wrap strictly between the edges is kept for each head.
		double atk1 = Math.atan2(snp1[iLE], csp1[iLE]);
		for(int i=iLE+1; i<iTE; i++){
			at0 = Math.atan2(snp1[i], csp1[i]);
			if(Math.abs(at0-atk1) > Math.PI){
				iCP[iCPCount++] = i;
				break;
			}else{
				atk1=at0;
			}
		}
		atk1 = Math.atan2(snp2[iLE], csp2[iLE]);
		for(int i=iLE+1; i<iTE; i++){
			at0 = Math.atan2(snp2[i], csp2[i]);
			if(Math.abs(at0-atk1) > Math.PI){
				iCP[iCPCount++] = i;
				break;
			}else{
				atk1=at0;
			}
		}
		atk1 = Math.atan2(snp3[iLE], csp3[iLE]);
		for(int i=iLE+1; i<iTE; i++){
			at0 = Math.atan2(snp3[i], csp3[i]);
			if(Math.abs(at0-atk1) > Math.PI){
				iCP[iCPCount++] = i;
				break;
			}else{
				atk1=at0;
			}
		}
		iCP[iCPCount++] = iTE;
		int[] criticalPoints = new int[iCPCount];
		System.arraycopy(iCP, 0, criticalPoints,0,iCPCount);
		// Sorting puts the points in ascending sample order, so each difference of neighbours
		// below is a gap.
		BubbleSort(criticalPoints);
		log("critical points,"); PrintVector(criticalPoints, logWriter);
		int iMaxGap = -1;
		int iMaxP = -1;
		// Example: points 10, 30, 70, 80 give gaps 20, 40 and 10; the 40 wins, so iMaxP = 30 + 20
		// - 1 = 49. The strict comparison keeps the first of equal gaps.
		for(int i=1; i<criticalPoints.length; i++){
			if((criticalPoints[i] - criticalPoints[i-1]) > iMaxGap){
				iMaxGap = criticalPoints[i] - criticalPoints[i-1];
				iMaxP = criticalPoints[i-1] + iMaxGap/2 - 1;
			}
		}
		log("datum point abs,"); logln(iMaxP);
		// Mean phase of the three heads at the datum; it is only logged here and is computed again
		// for result[1].
		at0 = ( Math.atan2(snp1[iMaxP], csp1[iMaxP])
				  + Math.atan2(snp2[iMaxP], csp2[iMaxP])
				  + Math.atan2(snp3[iMaxP], csp3[iMaxP]) )/3;
		log("pQIV new,");logln(at0);
		at0 = iMaxP - iLE;
		log("pQIP new,");logln(at0);
		double pZE0new = 0;
		// Zenith axis: the zero angle moves by half the sum of the normalized front and back
		// readings. Example: zeF 0.02 and zeB -0.01 give dze2f 0.01, so pZE0 drops by 0.005.
		if(axis.equalsIgnoreCase("zenith")){
			log("zeF,");logln(zeF);
			log("zeB,");logln(zeB);
			zeF = NormalizeAngle(zeF);
			zeB = NormalizeAngle(zeB);
			log("zeFN,");logln(zeF);
			log("zeBN,");logln(zeB);
			double dze2f = zeF + zeB;
			pZE0new = pZE0 - dze2f/2;
			log("dze2f,");logln(dze2f);
			log("pZE0 old,");logln(pZE0);
			log("pZE0 new,");logln(pZE0new);
		}else{
			log("azF,");logln(zeF);
			zeF = NormalizeAngle(zeF);
			log("azFN,");logln(zeF);
			// Any other axis string is treated as azimuth: subtract PI/2 and the normalized zeF,
			// then wrap back into range.
			pZE0new = NormalizeAngle(pZE0 -Math.PI/2 - zeF);
			log("pAZ0 old,");logln(pZE0);
			log("pAZ0 new,");logln(pZE0new);
		}
		// The reference reading at the datum shifts by the same amount as the zero angle did.
		double pQREFnew = NormalizeAngle(pu[iMaxP] + (pZE0new - pZE0));
		log("pQREF new,");logln(pQREFnew);
		double[] result = new double[4];
		// result[0] is the datum's sample offset from the leading edge, result[1] its mean head
		// phase, result[2] the new reference reading and result[3] the new zero angle.
		result[0] = (double)(iMaxP - iLE);
		result[1] = (Math.atan2(snp1[iMaxP], csp1[iMaxP])
					 + Math.atan2(snp2[iMaxP], csp2[iMaxP])
					 + Math.atan2(snp3[iMaxP], csp3[iMaxP]) )/3;
		result[2] = pQREFnew;
		result[3] = pZE0new;
		log(date);log(",");logln("End,EncoderDatumParameters,");
		return result;

	}
	
	/**
	 * Returns pQ0 unchanged when no leading edge exists or the fit fails. Throws TrackerException
	 * when the flag falls from 1 to 0 more than once after the leading edge.
	 */
	public static double EncoderOffsetFromIndexTraverse(String axis, PrintWriter logWriter,
														double pQ0, double pQREF,
														double pIV, int pIP,
														double[] pu, long[] iv, 
														double[] snp1, double[] csp1,
														double[] snp2, double[] csp2,
														double[] snp3, double[] csp3) throws TrackerException
  {
	  EncoderInitializationKernel.logWriter = logWriter;
	  Date date = new Date();
	  log(date);log(",");log("Begin,EncoderOffsetFromIndexTraverse,V01,");logln(axis);
	  log("pQ0,");logln(pQ0);
	  log("pQREF,");logln(pQREF);
	  log("pIV,");logln(pIV);
	  log("pIP,");logln(pIP);
	  int iLE = -1;
	  for(int i=0; i<iv.length; i++){
		  if(iv[i] == 1){iLE = i; log("leading edge,"); logln(iLE); break;}
	  }
	  if(iLE == -1){logln("ERROR,leading edge not found."); return pQ0;}	
	  int iTE = -1;
	  int iTEC = 0;
	  for(int i=iLE+1; i<iv.length; i++){
		  // Counts every falling edge rather than stopping at the first, so that repeated toggling
		  // of the flag is caught.
		  if((iv[i-1] == 1) && (iv[i] == 0)){
			  iTE = i; log("trailing edge,"); logln(iTE); 
			  iTEC++;
			  if(iTEC > 1){
				  throw new TrackerException("Vibrations Detected - Encoder initialization may be inaccurate.\nUser must run Quick Comp or Pointing Comp before valid data can be obtained.");
			  }
		  }
	  }
	  // A missing trailing edge is only logged; the fit below does not use it.
	  if(iTE == -1){logln("ERROR,trailing edge not found.");}
	  // Takes a 200-sample window centred on the datum, iLE + pIP. Example: iLE 500 and pIP 40
	  // give samples 440 to 639. A window reaching outside pu makes arraycopy throw.
	  int nc = 200;
	  int iLO = iLE + pIP - nc/2;
	  double[] xu = new double[nc];
	  System.arraycopy(pu, iLO, xu, 0, nc);
	  for(int i=0; i<xu.length; i++){
		  // IEEEremainder wraps each reading into [-PI, PI], the same range that atan2 gives the
		  // phases.
		  xu[i] = Math.IEEEremainder(xu[i], 2*Math.PI);
	  }
	  double[] yArcTan = new double[nc];
	  double csp0;
	  double snp0;
	  int iref = 0;
	  for(int i=iLO; i<iLO+nc; i++){
		  csp0 = csp1[i];
		  snp0 = snp1[i];
		  double at1 = Math.atan2(snp0, csp0);
		  csp0 = csp2[i];
		  snp0 = snp2[i];
		  double at2 = Math.atan2(snp0, csp0);
		  csp0 = csp3[i];
		  snp0 = snp3[i];
		  double at3 = Math.atan2(snp0, csp0);
		  yArcTan[iref++] = (at1 + at2 + at3)/3;
	  }
	  log("rdg,"); PrintVector(xu, logWriter);
	  log("at,"); PrintVector(yArcTan, logWriter);
	  // Least-squares fit of averaged phase y = c0 + c1 * wrapped reading x.
	  double[] fit = CalcRegressionParameters(logWriter,xu, yArcTan);
	  if(fit == null){
		  logln("ERROR,fit failed.");
		  return pQ0;
	  }
	  log("fit c0,"); log(fit[0]); log(",fit c1,"); logln(fit[1]);
	  // Inverting the fit gives the encoder reading at which the averaged phase equals the index
	  // phase pIV.
	  double indx = (pIV-fit[0])/fit[1];
	  log("indexReading,"); logln(indx);
	  // Shifts the zero offset by how far the measured index reading lies from the reference.
	  // Example: pQ0 1.0, indx 0.31 and pQREF 0.30 give 0.99.
	  double pQ0new = pQ0 - (indx - pQREF);
	  log("oldQ0,"); logln(pQ0);
	  log("newQ0,"); logln(pQ0new);
	  log(date);log(",");logln("End,EncoderOffsetFromIndexTraverse");
	  return pQ0new;
  }

	/**
	 * Variant for a back-and-forth traverse: samples are first sorted by encoder reading. The
	 * datum is located through attime, and each head is fitted over its own wrap-free span. Every
	 * failure to locate or fit throws TrackerException.
	 */
	public static double EncoderOffsetFromVibratingTraverse(String axis, PrintWriter logWriter,
		        											double pQ0, double pQREF,
		        											double pIV, int pIP,
		        											double[] pu, long[] iv, 
		        											double[] snp1, double[] csp1,
		        											double[] snp2, double[] csp2,
		        											double[] snp3, double[] csp3,
                                                            double[] attime) throws TrackerException
	{
		EncoderInitializationKernel.logWriter = logWriter;
		
		Date date = new Date();
		log(date);log(",");log("Begin,EncoderOffsetFromVibratingTraverse,V02,");logln(axis);
		log("pQ0,");logln(pQ0);
		log("pQREF,");logln(pQREF);
		log("pIV,");logln(pIV);
		log("pIP,");logln(pIP);

		// Sorting uses LineJumpDataPoint.compareTo, which keeps each reading's flag and phases
		// together while ordering by encoder reading.
		ArrayList dataPointList = new ArrayList();
		int nc = pu.length;
			
		for(int i = 0; i<nc; i++){
				
			double at1 = Math.atan2(snp1[i], csp1[i]);
			double at2 = Math.atan2(snp2[i], csp2[i]);
			double at3 = Math.atan2(snp3[i], csp3[i]);
			
			LineJumpDataPoint ldp = new LineJumpDataPoint(pu[i],iv[i],at1,at2,at3); 

			dataPointList.add(ldp);
		}
		
		// sort the points to ascend in encoder reading:  
		Collections.sort(dataPointList);
		
		double[] pu2 = new double[nc];
		long[] iv2 = new long[nc];
		double[] arcTan1 = new double[nc];
		double[] arcTan2 = new double[nc];
		double[] arcTan3 = new double[nc];
		for(int i=0; i<nc; i++){
			LineJumpDataPoint element = (LineJumpDataPoint)dataPointList.get(i);
			pu2[i] = element.getEncoderReading();
			iv2[i] = element.getIndexFlag();
			arcTan1[i] = element.getArcTan1();
			arcTan2[i] = element.getArcTan2();
			arcTan3[i] = element.getArcTan3();
		}
		
	// Step One:  find leading and trailing edge
		double newEncFirstLead = 0;
		double newEncFirstLast = 0;
		double newEncLongestLead = 0;
		double newEncLongestLast = 0;
		double newEncAccumLead = 0;
		double newEncAccumLast = 0;
		int longestSequence = 0;
		int currentSequence = 0;
		boolean firstLeadFound = false;
		// Records the first flagged reading, the last flagged reading overall, and the first and
		// last readings of the longest run of consecutive flagged samples. The strict comparison
		// keeps the earliest of equally long runs.
		for(int i=0; i<nc; i++){
			if(iv2[i]==1){
				if(!firstLeadFound){
					newEncFirstLead= pu2[i];
					firstLeadFound = true;
				}
				
				newEncFirstLast=pu2[i];
				if(currentSequence == 0){
					newEncAccumLead = pu2[i];
				}
				double lastEncoderReading = pu2[i];
				currentSequence++;
				if(currentSequence > longestSequence){
					longestSequence = currentSequence;
					newEncLongestLead = newEncAccumLead;
					newEncLongestLast = lastEncoderReading;
				}
			}else{
				currentSequence = 0;
			}
		}
		
		// Each edge is the mean of the first-flag value and the longest-run value. Example: first
		// lead 1.00 and longest-run lead 1.04 give 1.02.
		double newEncoderAtLeadingEdge = (newEncFirstLead+newEncLongestLead)/2;
		double newEncoderAtTrailingEdge = (newEncFirstLast+newEncLongestLast)/2;
	
		logln("leading edge @  "+newEncoderAtLeadingEdge);
		logln("trailing edge @ "+newEncoderAtTrailingEdge);
		
		// Zero is the not-found value, so an edge computed as exactly 0 is also treated as
		// missing.
		if(newEncoderAtLeadingEdge == 0){
			logln("ERROR,leading edge not found.");
            throw new TrackerException("Could Not Locate Leading Edge for Line Jump Correction");
		}
		if(newEncoderAtTrailingEdge == 0){logln("ERROR,trailing edge not found.");}
		
	// Step Two:  Find center point (datum) encoder value
		double centerVal = 0;
		// Finds the first pair of attime entries that brackets the leading edge, then takes the
		// entry pIP places after the upper one. That index must stay inside attime, and a result
		// of exactly 0 is treated as not found.
		for(int i=1; i<attime.length; i++){
			if((attime[i-1] <= newEncoderAtLeadingEdge) && (attime[i] >= newEncoderAtLeadingEdge)){
				centerVal = attime[i + pIP];  
				break;
			}
		}
		if(centerVal == 0){
			logln("ERROR,index center value not found.");
			throw new TrackerException("Could Not Locate Index Point Center Value for Line Jump Correction");
		}
		
		// Step Three:  find the index point based on the center value (the closest data point) 
		int centerIndex = -1;
		// centerIndex is the first sorted sample whose predecessor is at or below centerVal and
		// which is itself at or above it; it is therefore at least 1.
		for(int i=1; i<pu2.length; i++){
			if((pu2[i-1] <= centerVal) && (pu2[i] >= centerVal)){
				centerIndex = i;
				break;
			}
		}
		if(centerIndex == -1){
			logln("ERROR,center index not found in encoder readings.");
			throw new TrackerException("Could Not Locate Center Index Encoder Reading for Line Jump Correction");
		}
		
		logln("center val @  "+pu2[centerIndex]);
		
		// Step Four:  Find the first data point for each read head
		// we need to analyze the data prior to the center point for each read head to back out the line jump
		
		int read1Start = -1;
		int read2Start = -1;
		int read3Start = -1;
		boolean r1Start = false;
		boolean r2Start = false;
		boolean r3Start = false;
		
		// Scans back from the centre for each head's nearest wrap; its start is the sample just
		// after it. Reading i+1 needs centerIndex to be below the last index.
		for(int i=centerIndex; i>=0; i--){
			if(Math.abs(arcTan1[i]-arcTan1[i+1]) > Math.PI){
				if(!r1Start){
					logln("found beginning discontinuity of read head 1");
					read1Start = i+1;
					r1Start = true;
				}
			}
			if(Math.abs(arcTan2[i]-arcTan2[i+1]) > Math.PI){
				if(!r2Start){
					logln("found beginning discontinuity of read head 2");
					read2Start = i+1;
					r2Start = true;
				}
			}
			if(Math.abs(arcTan3[i]-arcTan3[i+1]) > Math.PI){
				if(!r3Start){
					logln("found beginning discontinuity of read head 3");
					read3Start = i+1;
					r3Start = true;
				}
			}	
			if(r1Start && r2Start && r3Start){
				break; // found all read head starts, break the loop
			}
			
		}
		
		// With no wrap before the centre, a head's span starts at the first sample.
		if(!r1Start){
			// didn't find a start for read 1, assign beginning value of zero
			read1Start = 0;
		}
		if(!r2Start){
			// didn't find a start for read 2, assign beginning value of zero
			read2Start = 0;
		}
		if(!r3Start){
			// didn't find a start for read 3, assign beginning value of zero
			read3Start = 0;
		}
		
		int read1End = -1;
		int read2End = -1;
		int read3End = -1;
		boolean r1End = false;
		boolean r2End = false;
		boolean r3End = false;
		
		// Scans forward for each head's nearest wrap; its end is the sample just before it. i-1 is
		// valid because centerIndex is at least 1.
		for(int i=centerIndex; i<pu2.length; i++){
			if(Math.abs(arcTan1[i]-arcTan1[i-1]) > Math.PI){
				if(!r1End){
					logln("found end discontinuity of read head 1");
					read1End = i-1;
					r1End = true;
				}
			}
			if(Math.abs(arcTan2[i]-arcTan2[i-1]) > Math.PI){
				if(!r2End){
					logln("found end discontinuity of read head 2");
					read2End = i-1;
					r2End = true;
				}
			}
			if(Math.abs(arcTan3[i]-arcTan3[i-1]) > Math.PI){
				if(!r3End){
					logln("found end discontinuity of read head 3");
					read3End = i-1;
					r3End = true;
				}
			}	
			if(r1End && r2End && r3End){
				break; // found all read head ends, break the loop
			}
			
		}	
		
		// With no wrap after the centre, a head's span runs to the last sample.
		if(!r1End){
			// didn't find an end for read 1, assign ending value of length - 1
			read1End = pu2.length-1;
		}
		if(!r2End){
			// didn't find an end for read 2, assign ending value of length - 1
			read2End = pu2.length-1;
		}
		if(!r3End){
			// didn't find an end for read 3, assign ending value of length - 1
			read3End = pu2.length-1;
		}
		
		// Step Five:  Perform regression and calculate best fit center on each read
	// Step Five-a:  Read Head One Regression
		double[] fit1 = readHeadRegression(read1Start, read1End, pu2, arcTan1);
		
		// Each head is fitted only over its own span, so no phase wrap enters its regression.
		if(fit1 == null){
			logln("ERROR,fit1 failed.");
			throw new TrackerException("Fit 1 Failed in Line Jump Correction");
		}
		
		log("fit c0,"); log(fit1[0]); log(",fit c1,"); logln(fit1[1]);
		
	// Step Five-b:  Read Head Two Regression
		double[] fit2 = readHeadRegression(read2Start, read2End, pu2, arcTan2);
		
		if(fit2 == null){
			logln("ERROR,fit2 failed.");
			throw new TrackerException("Fit 2 Failed in Line Jump Correction");
		}
		
		log("fit c0,"); log(fit2[0]); log(",fit c1,"); logln(fit2[1]);
			
	// Step Five-c:  Read Head Three Regression
		double[] fit3 = readHeadRegression(read3Start, read3End, pu2, arcTan3);
		
		if(fit3 == null){
			logln("ERROR,fit3 failed.");
			throw new TrackerException("Fit 3 Failed in Line Jump Correction");
		}
		
		log("fit c0,"); log(fit3[0]); log(",fit c1,"); logln(fit3[1]);
		
	// Step Five-d:  Combine Data for average fit
		double[] fit = new double[2];
		// Intercepts and slopes of the three heads are averaged into one line, which is then
		// inverted as in the index traverse.
		fit[0] = (fit1[0] + fit2[0] + fit3[0])/3;
		fit[1] = (fit1[1] + fit2[1] + fit3[1])/3;
		double indx = (pIV-fit[0])/fit[1];
		log("indexReading,"); logln(indx);
		// Gap between the fitted index reading and the wrapped centre reading; it is only logged
		// and does not affect the result.
		double estError =  Math.abs(indx - Math.IEEEremainder(pu2[centerIndex],2*Math.PI));
		logln("Difference between computed datum and estimate,"+estError);
		
		double pQ0new = pQ0 - (indx - pQREF);
		log("oldQ0,"); logln(pQ0);
		log("newQ0,"); logln(pQ0new);
		log(date);log(",");logln("End,EncoderOffsetFromVibratingTraverse");
		return pQ0new;
	}
	
	/**
	 * Fits end - start samples beginning at start, so the sample at end itself is excluded. Equal
	 * start and end give empty input, and CalcRegressionParameters then returns null.
	 */
	private static double[] readHeadRegression(int start, int end, double[] pu2, double[] arcTan){
		int nc = end-start;
		double[] xu = new double[nc];
		System.arraycopy(pu2, start, xu, 0, nc); 
		for(int i=0; i<xu.length; i++){
			xu[i] = Math.IEEEremainder(xu[i], 2*Math.PI);
		}		
		double[] yArcTan = new double[nc];
		System.arraycopy(arcTan, start, yArcTan, 0, nc);
		log("rdg,"); PrintVector(xu, logWriter);
		log("at,"); PrintVector(yArcTan, logWriter);
		return CalcRegressionParameters(logWriter,xu, yArcTan);
	}
	
	/**
	 * Closed-form least squares for y = c0 + c1 x. Example: x {0,1,2} and y {1,3,5} give den = 3*5
	 * - 9 = 6, c0 = (45 - 39)/6 = 1 and c1 = (39 - 27)/6 = 2.
	 */
	private static double[] CalcRegressionParameters(PrintWriter logWriter, double[] xu, double[] yu)
	{
		double[] fit = new double[2];
		fit[0] = 0;  // y intercept  c0  (offset)
		fit[1] = 0;  // slope        c1  (scale)
		double sX = 0;
		double sXX = 0;
		double sY = 0;
		double sXY = 0;
		int n = xu.length;
		for(int i = 0; i<n; i++){
			sX += xu[i];
			sY += yu[i];
			sXY += xu[i] * yu[i];
			sXX += xu[i] * xu[i];
		}
		double den = ((double)n) * sXX - sX*sX;
		// den is zero when fewer than two distinct x values exist, including empty input; null is
		// then returned instead of dividing.
		if(Math.abs(den) < 1e-20){
			logln("ERROR,CalcRegressionParameters,zero denominator.");
			return null;
		}
		double c0 = (sXX * sY - sX * sXY)/den;
		double c1 = (((double)n) * sXY - sX * sY)/den;
		fit[0] = c0;
		fit[1] = c1;
		return fit;
	}
	
	/**
	 * Writes values comma-terminated on one line through the static log helpers, so output goes to
	 * the static logWriter field.
	 */
	static void PrintVector(int[] vi, PrintWriter logWriter){
		for(int i=0; i<vi.length; i++){
			log(vi[i]); log(",");
		}
		logln("");
	}
	
	static void PrintVector(double[] vu, PrintWriter logWriter){
		for(int i=0; i<vu.length; i++){
			log(vu[i]); log(",");
		}
		logln("");
	}
	
	/**
	 * Repeats passes until one makes no swap, sorting the array in place in ascending order.
	 */
	private static void BubbleSort(int[] ix)
	{
		boolean fSwap = false;
		do{
			fSwap = false;
			for(int i=1; i<ix.length; i++){
				if(ix[i-1] > ix[i]){
					int jtemp = ix[i-1];
					ix[i-1] = ix[i];
					ix[i] = jtemp;
					fSwap = true;
				}
			}
		}while(fSwap == true);
	}
	
	 /**
	  * Example: 3*PI/2 has remainder -PI/2 and is returned as it is, since IEEEremainder already
	  * yields values within [-PI, PI].
	  */
	 private static double NormalizeAngle(double theta)
	  // Normalize any angle to +-PI or less.
	  {
	    double res = Math.IEEEremainder(theta, 2*Math.PI);
	    if(res > Math.PI){
	      res -= 2*Math.PI;
	    }else if(res < -Math.PI){
	      res += 2*Math.PI;
	    }
	    return res;
	  }

	  /**
	   * Each log helper does nothing when the static writer is null.
	   */
	  private static void log(Date date)
	  {
	    if(logWriter != null){
	      logWriter.print(date);
	    }
	  }
	  private static void log(String message)
	  {
	    if(logWriter != null){
	      logWriter.print(message);
	    }
	  }
	  private static void logln(String message)
	  {
	    if(logWriter != null){
	      logWriter.println(message);
	    }
	  }
	  private static void logln(int i)
	  {
	    if(logWriter != null){
	      logWriter.println(i);
	    }
	  }
	  private static void log(double d)
	  {
	    if(logWriter != null){
	      logWriter.print(d);
	    }
	  }
	  private static void logln(double d)
	  {
	    if(logWriter != null){
	      logWriter.println(d);
	    }
	  }
	  
	  /**
	   * Bundles one sample's reading, flag and three head phases, so that sorting by reading keeps
	   * them aligned.
	   */
	  private static class LineJumpDataPoint implements Comparable {
			private double encoderReading;
			private long indexFlag;
			private double arcTan1;
			private double arcTan2;
			private double arcTan3;
			
			public LineJumpDataPoint(double encoderReading, long indexFlag,
					 				double arcTan1, double arcTan2,
					 				double arcTan3){
				this.encoderReading = encoderReading;
				this.indexFlag = indexFlag;
				this.arcTan1 = arcTan1;
				this.arcTan2 = arcTan2;
				this.arcTan3 = arcTan3;
			}
			
			public double getEncoderReading(){return this.encoderReading;}
			public long getIndexFlag(){return this.indexFlag;}
			public double getArcTan1(){return this.arcTan1;}
			public double getArcTan2(){return this.arcTan2;}
			public double getArcTan3(){return this.arcTan3;}
		
			/**
		     * @return a negative number if this encoder reading is less than
		     * the other's, 0 if the two are equal, and a positive number
		     * if this encoder reading is greater.
		     */
		    public int compareTo(Object obj)
		    {
		    	LineJumpDataPoint dp = (LineJumpDataPoint)obj;
		        // Double.compare puts NaN after every number and -0.0 before 0.0, giving
		        // Collections.sort a consistent order.
		        return Double.compare(encoderReading,dp.encoderReading);
		    }		
	  }
}
