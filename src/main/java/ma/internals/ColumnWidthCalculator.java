package ma.internals;

import java.awt.Font;
import java.awt.geom.Rectangle2D;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import org.gregorie.environ.ReportError;

/**
 * Pins table column widths, given in screen characters, to a fixed pixel size.
 */
public class ColumnWidthCalculator {
    private JTable table = null;
    private int debug = 0;
    private ReportError re = null;

    /**
     * With this constructor debug stays 0, so the null ReportError is never used.
     */
    public ColumnWidthCalculator(JTable table_p) {
        table = table_p;
    }

    public ColumnWidthCalculator(JTable table_p, int debug_p,
                                 ReportError re_p)
    {
        table = table_p;
        debug = debug_p;
        re = re_p;
    }

    //-----------------------------------------------------------------------
    //   setAllWidths - set all the column widths for a table
    //-----------------------------------------------------------------------
    public void setAllWidths(int[] columns_p) {
        // Entry i applies to column i. Entries of zero or less leave that column as it is.
        for (int i = 0; i < columns_p.length; i++) {
            setWidth(i, columns_p[i]);
        }
    }

    //-----------------------------------------------------------------------
    //   setWidth - set a particular column width
    //
    //   Column width is in pixels, but we specify the width in screen
    // characters. So we must first work out the width of a screen character,
    // which in turn is dependent on the font. The font's max char bounds are
    // used to get something approximately ok to base the width of the
    // column on.
    //
    //   The column is given a fixed width: preferred, minimum and maximum
    // widths are all set to the same value.
    //-----------------------------------------------------------------------
    public void setWidth(int column_p, int width_p) {
        if (debug > 2) {
            re.trace("setWidth(" + column_p + "," + width_p + ") started");
        }
        if (width_p > 0) {
            // getColumn throws if column_p is not a valid index in the column model.
            TableColumn column = table.getColumnModel().getColumn(column_p);
            DefaultTableCellRenderer renderer =
                (DefaultTableCellRenderer)column.getCellRenderer();

            // if no cell renderer, create one to find size of current font.
            if (renderer == null) {
                // A column has no renderer of its own unless one was set on it, so a fresh
                // renderer supplies the default font.
                renderer = new DefaultTableCellRenderer();
            }
            Font font = renderer.getFont();

            // get the font info of the current font. we need this
            Rectangle2D rect =
                font.getMaxCharBounds(renderer.getFontMetrics(font).getFontRenderContext());
            if (debug > 3) {
                re.trace("Character bounds are " + rect);
            }

            // calculate the column width from the width param. rect.getWidth()
            //   returns the size of the widest character, and is a Double. so
            //   we take 1/2.2 of it, to get something close to the average
            //   character width, and return an int value
            int calc_width =
                width_p * Double.valueOf(rect.getWidth() / 2.2).intValue();

            // Equal preferred, minimum and maximum widths stop the column being resized.
            column.setPreferredWidth(calc_width);
            column.setMinWidth(calc_width);
            column.setMaxWidth(calc_width);

            if (debug > 1) {
                re.trace("setWidth(" + column_p + "," + width_p + ")" +
                           "set width to " + calc_width);
            }
        }
        else if (debug > 0) {
            re.trace("setWidth(" + column_p + "," + width_p + ")" +
                       "left width at default value");
        }
    }

}
