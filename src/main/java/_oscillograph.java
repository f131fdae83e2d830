/*
 * Plots a scrolling trace of one numeric input on an off-screen image and passes the input
 * straight through to its output. calc_pre takes the drawing size from panel_c, clears the sample
 * history and builds a gray grid image. Each calc call then prepends a fresh sample, rescales to
 * the running minimum and maximum, and redraws grid, trace and min/max labels into offscreen.
 * paint_info copies that image to the screen, and calc_post draws the last trace once more. write
 * and parse store and restore the plot size, and edit_pre and edit_post let the user change it
 * through two text fields.
 */
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class _oscillograph extends JMCADObject
{

    @Override
    public void write(RandomAccessFile raf) throws IOException //データ保存用
    {
        // The base class writes its own data first; the width and height lines follow, and parse
        // reads them back.
        super.write(raf);

        // Writes the plot width w_c, not w: a w_c of 150 is written as width = 150.
        raf.writeBytes("width = " + w_c + "\n");
        raf.writeBytes("height = " + h_c + "\n");
    }


    @Override
    public void parse(String file) //データ復元用
    {
        // The base class parses the same text first; this loop acts only on lines whose first
        // token is WIDTH or HEIGHT, in any case, and skips the rest.
        super.parse(file);

        StringTokenizer st = new StringTokenizer(file, "\n");

        while (st.hasMoreTokens())
        {
            try
            {
                String s = st.nextToken().trim();

                if (s.length() == 0)
                {
                    continue;
                }

                // Spaces, equals signs, commas and tabs all split tokens, so both width = 150 and
                // width,150 yield WIDTH and then 150.
                StringTokenizer st2 = new StringTokenizer(s, " =,\t");

                String cmd = st2.nextToken();

                if (cmd.equalsIgnoreCase("WIDTH"))
                {
                    // A key with no value makes nextToken throw; the outer catch reports it and
                    // the loop goes on with the next line.
                    String tmp = st2.nextToken();

                    try
                    {
                        // w is kept 40 wider than the parsed width: width = 150 gives w 190, and
                        // w_c is set back to 150 below.
                        w = Integer.parseInt(tmp) + 40;
                    } catch (Exception err)
                    {
                        error(err);
                    }
                    this.w_c = w - 40;
                } else if (cmd.equalsIgnoreCase("HEIGHT"))
                {
                    String tmp = st2.nextToken();

                    try
                    {
                        h = Integer.parseInt(tmp);
                    } catch (Exception err)
                    {
                        error(err);
                    }
                    h_c = h;
                }
            } catch (Exception err)
            {
                error(err);
            }
        }
        try
        {
            // init runs only after every line is read, so it sees the restored w and h.
            init();
        } catch (Exception err)
        {
            error(err);
        }
    }

    /**
     * コンストラクタ
     */
    public _oscillograph()
    {
        // One input and one output, both starting as NaN, which calc reads as no sample yet; the
        // default plot is 150 by 100 pixels.
        isVisual = true;
        ToolTipText = java.util.ResourceBundle.getBundle("JMCAD_Internationalize").getString("Display_of_data_in_real_time");
        in = new double[1];
        in[0] = Double.NaN;
        in_text = new String[1];
        in_text[0] = "IN";
        out = new double[1];
        out[0] = Double.NaN;
        out_text = new String[1];
        out_text[0] = "OUT";
        out_obj = new Object[1];
        out_obj_index = new int[1];

        w = 150;
        h = 100;
        w_c = 150;
        h_c = 100;

        try
        {
            // A failure here is only printed, so construction still completes.
            init();
        } catch (Exception err)
        {
            err.printStackTrace();
        }
    }

    @Override
    public void paint_info(Graphics g)
    {
        // While this flag is set, calc records samples but does not draw into offscreen, so the
        // image is not changed during the copy.
        isPainted = true;

		if (offscreen != null)  // とりあえず書き込み
        {
            g.drawImage(offscreen, 0, 0, this);
        } else  // グリッドが無ければダミー画像
        {
            // Before the first calc_pre there is no offscreen image, so a grid is built and shown
            // instead; it is rebuilt on every such paint.
            g.drawImage(getImageGrid(), 0, 0, this);
        }

        isPainted = false;
    }

    private BufferedImage offscreen;
    private BufferedImage offscreen_grid;
    private Graphics2D offgraphics;
    private Graphics2D offgraphics_grid;
    /**
     * Sample history with the newest at index 0, holding at most w_c entries; calc_pre replaces it
     * and calc prepends and trims.
     */
    private Vector valueY;
    /**
     * Data units per pixel; dy is the pixel offset that puts min_y 2 pixels above the bottom edge.
     */
    private double sy;
    private double min_y;
    private double max_y;
    private double dy;
    /**
     * Plot size in pixels, taken from panel_c whenever it reports a non-zero size, else kept from
     * the constructor, parse or edit_post.
     */
    private int w_c;
    private int h_c;
    private boolean isPainted = false;

    private BufferedImage getImageGrid()
    {
        // A panel not yet laid out reports 0, so the stored size is kept rather than giving
        // BufferedImage a zero dimension.
        if (panel_c.getWidth() != 0)
        {
            w_c = panel_c.getWidth();
        }
        if (panel_c.getHeight() != 0)
        {
            h_c = panel_c.getHeight();
        }

        offscreen_grid = new BufferedImage(w_c, h_c, BufferedImage.TYPE_3BYTE_BGR);
        offgraphics_grid = (Graphics2D) offscreen_grid.getGraphics();

        offgraphics_grid.clearRect(0, 0, w_c, h_c);
        offgraphics_grid.setColor(Color.gray);
        offgraphics_grid.setStroke(new BasicStroke(1));
        // Integer division: w_c of 155 gives dx 15.0, so the spacing is a whole number of pixels,
        // and at least 1 below 10 pixels.
        double dx = Math.max(w_c / 10, 1);
        double i;

        // Vertical lines start at x 0: with w_c 150 and dx 15, ten are drawn, at 0 through 135.
        for (i = 0; i < w_c; i += dx)
        {
            offgraphics_grid.draw(new Line2D.Double(i, 0, i, h_c));
        }
        // With h_c 100, dh is 10 and ten horizontal lines are drawn, at y 0 through 90.
        double dh = Math.max(h_c / 10, 1);

        for (i = 0; i < h_c; i += dh)
        {
            offgraphics_grid.draw(new Line2D.Double(0, i, w_c, i));
        }
        return offscreen_grid;
    }

    /**
     * 計算前処理
     */
    @Override
    public void calc_pre()
    {
        // Each run starts with an empty history, and min_y and max_y start at the extremes so the
        // first sample sets both.
        valueY = new Vector();

        if (panel_c.getWidth() != 0)
        {
            w_c = panel_c.getWidth();
        }
        if (panel_c.getHeight() != 0)
        {
            h_c = panel_c.getHeight();
        }
        sy = 1;
        min_y = Double.MAX_VALUE;
        max_y = -Double.MAX_VALUE;

        valueY.removeAllElements();

        // offscreen and vy are sized from the current w_c and h_c; vy holds w_c entries, matching
        // the most samples calc keeps.
        offscreen = new BufferedImage(w_c, h_c, BufferedImage.TYPE_3BYTE_BGR);
        offgraphics = (Graphics2D) offscreen.getGraphics();

        vy = new double[w_c];

        // The grid is rebuilt at the new size; calc copies it under every trace.
        getImageGrid();
    }

    private double[] vy;
    private JTextField tfw = new JTextField();
    private JTextField tfh = new JTextField();

    /**
     * 計算実行.
     */
    @Override
    public void calc()
    {
        // The input is copied before the checks, so the output follows the input even for NaN or
        // infinite values.
        out[0] = in[0];

        // NaN means no new sample has arrived.
        if (Double.isInfinite(in[0]) || Double.isNaN(in[0]))
        {
            return;
        }

        // Past w_c samples, the oldest entries at the tail are cut off, which leaves one sample
        // per pixel column.
        valueY.insertElementAt(new Double(in[0]), 0);

        if (valueY.size() > w_c)
        {
            valueY.setSize(w_c);
            valueY.trimToSize();
        }
        min_y = Math.min(min_y, in[0]);
        max_y = Math.max(max_y, in[0]);

        // Maps the data range onto h_c minus 4 pixels. Example: h_c 100, min_y 0 and max_y 96 give
        // sy 1 and dy 2, so 96 plots at y 2 and 0 plots at y 98.
        sy = (max_y - min_y) / (h_c - 4);
        // A constant input has no range; a scale of 1 draws it along the bottom margin.
        if (sy == 0)
        {
            sy = 1;
        }
        dy = -min_y / sy + 2;

        // Clearing the input means the same value is not recorded again unless a new one arrives
        // before the next calc.
        in[0] = Double.NaN;

        // The sample is already recorded, so skipping here only delays its drawing to the next
        // calc.
        if (isPainted)
        {
            return;    // 表示更新中
        }

        // Grid first, then the trace over it, which also erases the previous trace.
        offgraphics.drawImage(offscreen_grid, null, 0, 0);
        offgraphics.setColor(Color.GREEN);
        offgraphics.setStroke(new BasicStroke(2));

        int size = valueY.size() - 1;

        for (int i = 0; i < valueY.size(); i++)
        {
            // Reads the history backwards, so vy[0] is the oldest sample and the newest lands at
            // the right end; subtracting from h_c puts larger values higher.
            vy[i] = h_c - ((Double) valueY.elementAt(size - i) / sy) - dy;
        }

        try
        {
            for (int i = 0; i < valueY.size() - 1; i++)
            {
                // Consecutive samples are joined one pixel apart in x; a single sample draws no
                // line.
                offgraphics.draw(new Line2D.Double(i, vy[i], i + 1, vy[i + 1]));
            }

            offgraphics.setColor(Color.YELLOW);
            // Labels the running maximum at the top left and the minimum at the bottom left, in
            // data units.
            offgraphics.drawString("" + max_y, 3, 10);
            offgraphics.drawString("" + min_y, 3, h_c - 3);
        } catch (Exception err)
        {
        }

        // Only schedules a repaint; paint_info then copies offscreen to the screen.
        repaint();
    }

    @Override
    public void calc_post()
    {
        // Redraws the final trace once the run ends, regardless of isPainted.
        // calc_pre never ran, so there is no history to draw.
        if (valueY == null)
        {
            return;
        }
        // Uses the sy and dy from the last calc and the vy array sized by calc_pre.
        offgraphics.drawImage(offscreen_grid, null, 0, 0);
        offgraphics.setColor(Color.GREEN);
        offgraphics.setStroke(new BasicStroke(2));
        int size = valueY.size() - 1;
        for (int i = 0; i < valueY.size(); i++)
        {
            vy[i] = h_c - ((Double) valueY.elementAt(size - i) / sy) - dy;
        }
        try
        {
            for (int i = 0; i < valueY.size() - 1; i++)
            {
                offgraphics.draw(new Line2D.Double(i, vy[i], i + 1, vy[i + 1]));
            }
            offgraphics.setColor(Color.YELLOW);
            offgraphics.drawString("" + max_y, 3, 10);
            offgraphics.drawString("" + min_y, 3, h_c - 3);
        } catch (Exception err)
        {
        }

        repaint();
    }

    /**
     * 編集前、ダイアログ表示前の処理
     */
    @Override
    public void edit_pre()
    {
        edit_panel = new JPanel(new VerticalFlowLayout());
        // The fields start with the current plot size in pixels.
        tfw.setText("" + w_c);
        tfh.setText("" + h_c);

        JPanel p2w = new JPanel(new BorderLayout());
        JPanel p2h = new JPanel(new BorderLayout());
        p2w.add(new JLabel(java.util.ResourceBundle.getBundle("JMCAD_Internationalize").getString("Width")), BorderLayout.WEST);
        p2w.add(tfw, BorderLayout.CENTER);
        p2h.add(new JLabel(java.util.ResourceBundle.getBundle("JMCAD_Internationalize").getString("Height")), BorderLayout.WEST);
        p2h.add(tfh, BorderLayout.CENTER);

        edit_panel.add(p2w);
        edit_panel.add(p2h);
    }

    /**
     * 編集後の処理
     */
    @Override
    public void edit_post()
    {
        try
        {
            // Both parseInt calls run before setSize, so non-numeric text leaves the size
            // unchanged and the catch reports it; otherwise the component becomes the entered
            // width plus twice panel_in's width.
            setSize(Integer.parseInt(tfw.getText()) + panel_in.getWidth() * 2, Integer.parseInt(tfh.getText()));
            validate();
            revalidate();
            // The size panel_c gets after layout, not the typed values, becomes the stored plot
            // size.
            w_c = panel_c.getWidth();
            h_c = panel_c.getHeight();
            w = w_c;
            h = h_c;
            this.size_visual_w = w_c;
            this.size_visual_h = h_c;

            sy = (max_y - min_y) / (h_c);
            dy = -min_y / sy;

            // calc_pre then rebuilds offscreen, vy and the grid at the new size and clears the
            // history.
            offscreen = null;
            calc_pre();

            validate();
        } catch (Exception err)
        {
            error(err);
        }
    }
}
