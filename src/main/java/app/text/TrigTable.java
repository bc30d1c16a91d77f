/*
 * Returns sine and cosine of a whole-degree angle as integers in -180..180, read from a
 * quarter-wave cosine table. Each method takes the quadrant from v/90, mirrors the angle into
 * 0..90, indexes the table and restores the sign. The second parameter of both is not read.
 */
package app.text;

// Fixed-point trigonometry in whole degrees; table values are scaled by 1024 (2^10),
// results are scaled to a radius of 180.

public final class TrigTable
{
    // cos of 0..90 degrees
    private static int[] cosTable = 
	{ 1024,1024,1023,1023,1022,1020,1018,1016
	  ,1014,1011,1008,1005,1002,998,994,989,984,979
	  ,974,968,962,956,949,943,935,928,920,912
	  ,904,896,887,878,868,859,849,839,828,818,
	  807,796,784,773,761,749,737,724,711,698,685
	  ,672,658,644,630,616,602,587,573,558,543,
	  527,512,496,481,465,449,433,416,400,384
	  ,367,350,333,316,299,282,265,248,230,213,195,178
	  ,160,143,125,107,89,71,54,36,18,0
	};
    
    // tangent of 0..89 degrees, scaled by 1024
    public static final int[] tanTable = { 0, 18, 36, 54, 72, 90, 108, 126, 144, 162, 181, 199, 218, 236, 255, 274, 294, 313, 333, 353, 373, 393, 414, 435, 456, 477, 499, 522, 544, 568, 591, 615, 640, 665, 691, 717, 744, 772, 800, 829, 859, 890, 922, 955, 989, 1024, 1060, 1098, 1137, 1178, 1220, 1265, 1311, 1359, 1409, 1462, 1518, 1577, 1639, 1704, 1774, 1847, 1926, 2010, 2100, 2196, 2300, 2412, 2534, 2668, 2813, 2974, 3152, 3349, 3571, 3822, 4107, 4435, 4818, 5268, 5807, 6465, 7286, 8340, 9743, 11704, 14644, 19539, 29324, 58665 };
    
    /**
     * For v = 120, quadrant 1 reads cosTable[60] = 512 and gives -512*180>>10 = -90. v of 360 or
     * more returns 0, and negative products shift toward minus infinity, so cos 91 is -4 while cos
     * 89 is 3.
     */
    public static int cos(final int v, final int n2){
		switch(v/90){
		case 0: return cosTable[v]*180>>10;
		case 1: return -cosTable[180-v]*180>>10;
		case 2: return -cosTable[v-180]*180>>10;
		case 3: return cosTable[360-v]*180>>10;
		}
		return 0;
    }

    /**
     * In the first quadrant sin v is the cosine of 90 - v; for v = 30 that is cosTable[60] = 512,
     * giving 90.
     */
    public static int sin(final int v, final int n2){
	switch(v/90){
	case 0: return cosTable[90-v]*180>>10;
	case 1: return cosTable[v-90]*180>>10;
	case 2: return -cosTable[270-v]*180>>10;
	case 3: return -cosTable[v-270]*180>>10;
	}
	return 0;
    }
}
