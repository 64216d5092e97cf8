/*
 * Declares the game phase codes 0 to 5 and the update, reset and show methods implementers
 * provide. Loading the interface sets ready by calling initStrings, which builds only local arrays
 * and returns true.
 */
package unnamed;

public interface Config {
	

	int PHASE_START = 0;
	int PHASE_LOAD = 1;
	int PHASE_PLAY = 2;
	int PHASE_PAUSE = 3;
	int PHASE_END = 4;
	int PHASE_EXIT = 5;


	static boolean ready = initStrings();
	
	byte[] dataA = null;
	byte[] dataB = null;
	byte[] dataC = null;
	byte[] dataD = null;
	byte[] dataE = null;
	

	static boolean initStrings() {
		// 仅声明字节数组，始终返回 true
		byte[] byteArray_1 = {-25, -126, -71, -26, -110, -83};
		byte[] byteArray_2 = {-26, -108, -66, -27, -68, -125};
		byte[] byteArray_3 = {-23, -128, -128, -27, -121, -70};
		byte[] byteArray_4 = {-28, -69, -104, -24, -76, -71};
		byte[] byteArray_5 = {-25, -95, -82, -27, -82, -102};
		return true;
	}
	 
	void update();
	void reset();

	void show(int kind, String text, int value);

}
