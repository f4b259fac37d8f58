package testsupport;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.skin.ComboBoxListViewSkin;

import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

/** User steps shared by the view tests: table cells, combo choices and closing an alert. */
public final class FxSteps {

    private FxSteps() {
    }

    /** The cell of a table column at a row index. */
    public static TableCell<?, ?> cell(FxRobot robot, TableColumn<?, ?> column, int row) {
        return robot.from(column.getTableView()).lookup((Node n) -> n instanceof TableCell
                && ((TableCell<?, ?>) n).getTableColumn() == column && ((TableCell<?, ?>) n).getIndex() == row)
                .query();
    }

    /** Opens the combo and clicks the entry shown as the given text. */
    public static void choose(FxRobot robot, ComboBox<?> combo, String text) {
        robot.clickOn(combo);
        // Right after an alert the first click may only close the popup left behind: click again.
        if (!combo.isShowing()) {
            robot.clickOn(combo);
        }
        ListView<?> list = (ListView<?>) ((ComboBoxListViewSkin<?>) combo.getSkin()).getPopupContent();
        robot.clickOn(robot.from(list).lookup((Node n) -> n instanceof ListCell && ((ListCell<?>) n).getItem() != null
                && text.equals(((ListCell<?>) n).getItem().toString())).queryAs(ListCell.class));
    }

    /** Closes the alert on screen with its OK button and returns its header and content text. */
    public static String closeAlert(FxRobot robot) {
        DialogPane pane = robot.lookup(".dialog-pane").queryAs(DialogPane.class);
        String text = pane.getHeaderText() + "\n" + pane.getContentText();
        robot.clickOn(pane.lookupButton(ButtonType.OK));
        dropStaleListChange();
        return text;
    }

    /**
     * A combo handler that refuses a choice clears the combo inside the selection change of its
     * popup list; JavaFX 21's list behaviour then reports that stale change as an
     * IndexOutOfBoundsException (only a log line in the program). Any other exception stays.
     */
    private static void dropStaleListChange() {
        while (true) {
            try {
                WaitForAsyncUtils.checkException();
                return;
            } catch (Throwable e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                if (!(cause instanceof IndexOutOfBoundsException)) {
                    throw new AssertionError(e);
                }
            }
        }
    }
}
