package com.qualadex.editran.utilidades;

/**
 * One validation finding of a file: the checked key, the total the file declares, the value
 * calculated while reading it and, where it applies, the index of the block it belongs to.
 */
public class FileValidationsTO {

	private String key;
	private String total;
	private String calculated;
	private int index;

	public void setKey(String key) {
		this.key = key;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	public void setCalculated(String calculated) {
		this.calculated = calculated;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
