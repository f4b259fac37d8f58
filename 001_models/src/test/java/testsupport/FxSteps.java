package testsupport;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.skin.ComboBoxListViewSkin;
import javafx.stage.Window;

import org.testfx.api.FxRobot;
import org.testfx.util.NodeQueryUtils;
import org.testfx.util.WaitForAsyncUtils;

/** User steps shared by the view tests: clicks, table cells, combo choices and closing an alert. */
public final class FxSteps {

    private FxSteps() {
    }

    /**
     * Clicks the visible node of the query the given number of times. Each point is measured on
     * the FX thread: the ripple of a JFoenix button just clicked changes its bounds there, and
     * measuring them from the test thread meanwhile can fail inside JavaFX
     * (IndexOutOfBoundsException in Parent.updateCachedBounds).
     */
    public static void click(FxRobot robot, String query, int times) {
        Node node = robot.lookup(query).match(NodeQueryUtils.isVisible()).query();
        for (int i = 0; i < times; i++) {
            robot.clickOn(WaitForAsyncUtils.waitForAsyncFx(10_000, () -> node.localToScreen(node.getBoundsInLocal())));
        }
    }

    /** The cell of a table column at a row index. */
    public static TableCell<?, ?> cell(FxRobot robot, TableColumn<?, ?> column, int row) {
        return robot.from(column.getTableView()).lookup((Node n) -> n instanceof TableCell
                && ((TableCell<?, ?>) n).getTableColumn() == column && ((TableCell<?, ?>) n).getIndex() == row)
                .query();
    }

    /** Opens the combo's list and clicks the entry shown as the given text. */
    public static void choose(FxRobot robot, ComboBox<?> combo, String text) {
        // Right after an alert a click may only close the list left behind: click until it opens.
        for (int tries = 0; !combo.isShowing(); tries++) {
            robot.clickOn(combo);
            try {
                WaitForAsyncUtils.waitFor(2, TimeUnit.SECONDS, combo::isShowing);
            } catch (TimeoutException e) {
                if (tries == 2) {
                    throw new AssertionError("The list of the combo does not open", e);
                }
            }
        }
        ListView<?> list = (ListView<?>) ((ComboBoxListViewSkin<?>) combo.getSkin()).getPopupContent();
        robot.clickOn(robot.from(list).lookup((Node n) -> n instanceof ListCell && ((ListCell<?>) n).getItem() != null
                && text.equals(((ListCell<?>) n).getItem().toString())).queryAs(ListCell.class));
    }

    /**
     * Waits for the alert whose header or content holds the text, closes it with its OK button and
     * returns its content text.
     */
    public static String closeAlert(FxRobot robot, String text) {
        DialogPane[] pane = new DialogPane[1];
        try {
            WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> (pane[0] = showingAlert(text)) != null);
        } catch (TimeoutException e) {
            throw new AssertionError("No alert says: " + text, e);
        }
        robot.clickOn(pane[0].lookupButton(ButtonType.OK));
        dropStaleListChange();
        return pane[0].getContentText();
    }

    private static DialogPane showingAlert(String text) throws Exception {
        return WaitForAsyncUtils.asyncFx(() -> Window.getWindows().stream()
                .filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane)
                .map(w -> (DialogPane) w.getScene().getRoot())
                .filter(p -> (p.getHeaderText() + "\n" + p.getContentText()).contains(text))
                .findFirst().orElse(null)).get();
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
