/*
 * Describes one capture format as four public values: width, height, a mediaSubType code picked
 * from the constants below, and a frame rate kept as a numerator and denominator pair. clone,
 * equals and hashCode all work on the same five ints. getMediaSubTypeAsString turns the code back
 * into its name.
 */
package com.pelnenor.face.verification.client;

public class NVideoFormat implements Cloneable {

	/**
	 * UNKNOWN is 0, the same as the default mediaSubType, so a new object reports "UNKNOWN" until
	 * a code is set.
	 */
	public static final int UNKNOWN = 0;
 
	/**
	 * Uncompressed RGB and luminance formats use small codes, while the YUV and compressed formats
	 * below use large ints. All of these codes are distinct, because the switch lists each one as
	 * a case label.
	 */
	public static final int RGB24 = 20; 
	public static final int ARGB32 = 21; 
	public static final int RGB32 = 22; 
	public static final int RGB565 = 23; 
	public static final int RGB555 = 24; 
	public static final int RGB8 = 41; 
	public static final int L8 = 50; 
	public static final int L16 = 81; 
 
	public static final int NV12 = 842094158; 
	public static final int NV21 = 825382478; 
	public static final int NV11 = 825316942; 
	public static final int I420 = 808596553; 
	public static final int IYUV = 1448433993; 
	public static final int YV12 = 842094169; 
	public static final int YVU9 = 961893977;
	public static final int P010 = 808530000; 
	public static final int P016 = 909193296; 
	public static final int P210 = 808530512; 
	public static final int P216 = 909193808; 
	public static final int AYUV = 1448433985; 
	public static final int AI44 = 875841857; 
	public static final int YUY2 = 844715353; 
	public static final int UYVY = 1498831189; 
	public static final int Y210 = 808530521; 
	public static final int Y216 = 909193817; 
	public static final int Y410 = 808531033; 
	public static final int Y416 = 909194329; 
	public static final int Y41P = 1345401945; 
	public static final int Y41T = 1412510809; 
	public static final int Y42T = 1412576345; 
	public static final int YVYU = 1431918169; 
	public static final int V210 = 808530550; 
	public static final int V216 = 909193846; 
	public static final int V410 = 808531062; 

	public static final int MJPG = 1196444237; 
	public static final int WMV1 = 827739479; 
	public static final int WMV2 = 844516695; 
	public static final int WMV3 = 861293911; 
	public static final int WVC1 = 826496599; 
	public static final int MP43 = 859066445; 
	public static final int M4S2 = 844313677; 
	public static final int MP4S = 1395937357; 
	public static final int DV25 = 892499556; 
	public static final int DV50 = 808810084; 
	public static final int DVH1 = 828929636; 
	public static final int DVHD = 1684567652; 
	public static final int DVSD = 1685288548; 
	public static final int DVSL = 1819506276; 
	public static final int MPG1 = 826757197; 
	public static final int MSS1 = 827544397; 
	public static final int MSS2 = 844321613; 
	public static final int H264 = 875967048; 
	public static final int MP4V = 1446269005; 
	public static final int DVC = 543389284; 
	public static final int DX50 = 808802372;
	
	public int width = 0;
	public int height = 0;
	public int mediaSubType = 0;
	/**
	 * Index 0 holds the numerator and index 1 the denominator, as setFrameRate writes them, so 30
	 * frames per second can be stored as {30, 1}; both start at 0.
	 */
	public int[] frameRate = new int[] {0, 0};

	@Override
	public final Object clone() {
		NVideoFormat result = new NVideoFormat();
		result.width = this.width;
		result.height = this.height;
		result.setFrameRate(this.getFrameRate()[0], this.getFrameRate()[1]);
		result.mediaSubType = this.mediaSubType;
		return result;
	}

	@Override
	public boolean equals(Object obj) {

		if (obj instanceof NVideoFormat) {
			NVideoFormat that = (NVideoFormat) obj;
			return this.width == that.getWidth() && this.height == that.getHeight()
					&& this.frameRate[0] == that.getFrameRate()[0]
					&& this.frameRate[1] == that.getFrameRate()[1]
					&& this.mediaSubType == that.getMediaSubType();
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Hashes the same five ints that equals compares, so equal formats always get equal
		// hashes.
		return java.util.Arrays.hashCode(new int[] { width, height, frameRate[0], frameRate[1], mediaSubType });
	}

	/**
	 * Returns the live array, not a copy, so writing to it changes this format's equals and
	 * hashCode results.
	 */
	public int[] getFrameRate() {
		return this.frameRate;
	}

	public int getHeight() {
		return this.height;
	}

	public int getMediaSubType() {
		return this.mediaSubType;
	}

	public String getMediaSubTypeAsString() {

		// Java rejects duplicate case labels, so each listed code maps to one name; UNKNOWN and
		// any unlisted code fall through to default.
		switch (this.getMediaSubType()) {

		case (RGB24):
			return "RGB24";

		case (ARGB32):
			return "ARGB32";

		case (RGB32):
			return "RGB32";

		case (RGB565):
			return "RGB565";

		case (RGB555):
			return "RGB555";

		case (RGB8):
			return "RGB8";

		case (L8):
			return "L8";

		case (L16):
			return "L16";

		case (P010):
			return "P010";

		case (P016):
			return "P016";

		case (P210):
			return "P210";

		case (P216):
			return "P216";

		case (AYUV):
			return "AYUV";

		case (AI44):
			return "AI44";

		case (NV12):
			return "NV12";

		case (NV21):
			return "NV21";

		case (NV11):
			return "NV11";

		case (I420):
			return "I420";

		case (IYUV):
			return "IYUV";

		case (YV12):
			return "YV12";

		case (YVU9):
			return "YVU9";

		case (YUY2):
			return "YUY2";

		case (UYVY):
			return "UYVY";

		case (Y210):
			return "Y210";

		case (Y216):
			return "Y216";

		case (Y410):
			return "Y410";

		case (Y416):
			return "Y416";

		case (Y41P):
			return "Y41P";

		case (Y41T):
			return "Y41T";

		case (Y42T):
			return "Y42T";

		case (YVYU):
			return "YVYU";

		case (V210):
			return "V210";

		case (V216):
			return "V216";

		case (V410):
			return "V410";

		case (MJPG):
			return "MJPG";

		case (WMV1):
			return "WMV1";

		case (WMV2):
			return "WMV2";

		case (WMV3):
			return "WMV3";

		case (WVC1):
			return "WVC1";

		case (MP43):
			return "MP43";

		case (M4S2):
			return "M4S2";

		case (MP4S):
			return "MP4S";

		case (DV25):
			return "DV25";

		case (DV50):
			return "DV50";

		case (DVH1):
			return "DVH1";

		case (DVHD):
			return "DVHD";

		case (DVSD):
			return "DVSD";

		case (DVSL):
			return "DVSL";

		case (MPG1):
			return "MPG1";

		case (MSS1):
			return "MSS1";

		case (MSS2):
			return "MSS2";

		case (H264):
			return "H264";

		case (MP4V):
			return "MP4V";

		case (DVC):
			return "DVC";

		case (DX50):
			return "DX50";

		default:
			return "UNKNOWN";
		}
	}

	public int getWidth() {
		return width;
	}

	/**
	 * Writes into the existing array rather than replacing it, so an array obtained earlier from
	 * getFrameRate sees the new values.
	 */
	public final void setFrameRate(int num, int den) {
		 this.frameRate[0] = num;
		 this.frameRate[1] = den;
	}
}
