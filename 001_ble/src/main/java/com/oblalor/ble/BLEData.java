/*
 * Splits one hex-text packet into six two-character fields. Each byte is written as " xx" (three
 * characters), so the offsets pick bytes 1 to 6 and the text needs at least seven bytes.
 */
package com.oblalor.ble;

public class BLEData {
	private String data;
	private String reedSwitchData;
	private String heartRateData;
	private String leftData;
	private String rightData;
	private String upData;
	private String downData;
	
	public BLEData(String data){
		this.data = data;
		dataProcess(data);
	}
	
	public String getReedSwitchData() {
		return reedSwitchData;
	}

	public String getHeartRateData() {
		return heartRateData;
	}


	public String getLeftData() {
		return leftData;
	}


	public String getRightData() {
		return rightData;
	}
	
	public String getUpData() {
		return upData;
	}

	public String getDownData() {
		return downData;
	}

	/*
	 * 10  按下
	 * 01  放开
	 */
	void dataProcess(String data) {
		// In the " xx" layout, characters 19 to 20 hold byte 6. With a shorter string, substring
		// throws StringIndexOutOfBoundsException.
		reedSwitchData = data.substring(19, 21);
		heartRateData = data.substring(16, 18);
		leftData = data.substring(4, 6);
		rightData = data.substring(7, 9);
		upData = data.substring(10, 12);
		downData = data.substring(13, 15);
	}
	
}
