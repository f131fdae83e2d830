/*
 * Stand-in for the block base class of the block-diagram host program, which is not part of this
 * project: only what the blocks use. A block is a panel with its input ports on the west, its
 * output ports on the east and its display in the centre.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.JPanel;

public class JMCADObject extends JPanel
{
    public boolean isVisual;
    public String ToolTipText;
    public double[] in;
    public String[] in_text;
    public double[] out;
    public String[] out_text;
    public Object[] out_obj;
    public int[] out_obj_index;
    public int w;
    public int h;
    public int size_visual_w;
    public int size_visual_h;
    public JPanel panel_in;
    public JPanel panel_c;
    public JPanel edit_panel;

    /**
     * Builds the block at w x h: 20 px of ports on each side, the display in the centre.
     */
    public void init()
    {
        removeAll();
        setLayout(new BorderLayout());
        panel_in = new JPanel();
        panel_in.setPreferredSize(new Dimension(20, h));
        JPanel panel_out = new JPanel();
        panel_out.setPreferredSize(new Dimension(20, h));
        panel_c = new JPanel()
        {
            @Override
            protected void paintComponent(Graphics g)
            {
                super.paintComponent(g);
                paint_info(g);
            }
        };
        add(panel_in, BorderLayout.WEST);
        add(panel_c, BorderLayout.CENTER);
        add(panel_out, BorderLayout.EAST);
        setToolTipText(ToolTipText);
        setSize(w, h);
        validate();
    }

    /**
     * The host's part of the saved text; the stand-in has nothing of its own to save.
     */
    public void write(RandomAccessFile raf) throws IOException
    {
    }

    public void parse(String file)
    {
    }

    public void error(Exception err)
    {
        err.printStackTrace();
    }

    public void paint_info(Graphics g)
    {
    }

    public void calc_pre()
    {
    }

    public void calc()
    {
    }

    public void calc_post()
    {
    }

    public void edit_pre()
    {
    }

    public void edit_post()
    {
    }
}
