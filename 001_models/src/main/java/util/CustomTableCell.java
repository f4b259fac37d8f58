package util;

import javafx.scene.control.TableCell;

/**
 * Customized table cell, not to repeat code for each of the customized cells.
 * @param <S> Type of the table items.
 * @param <T> Type of the cell value.
 */
public abstract class CustomTableCell<S,T> extends TableCell<S, T> {
	/**
	 * Class constructor that calls initCell().
	 */
	public CustomTableCell() {
		// Runs during superclass construction, so subclass field initializers have not run yet.
		this.initCell();
	}
	
	/**
	 * Initializes the cell.
	 */
	protected abstract void initCell();
}
