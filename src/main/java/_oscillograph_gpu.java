/*
 * Plots a scrolling trace of one numeric input and can compute the sample-to-pixel mapping with an
 * OpenCL kernel through JOCL. calc_pre builds the offscreen image and grid, then tries to create
 * an OpenCL context, queue, program and kernel on the first platform, setting joclinit only when
 * every step succeeds. calc prepends each sample, rescales to the running minimum and maximum, and
 * maps the history either on the device or in a Java loop before drawing it. calc_post releases
 * the OpenCL objects and redraws the last trace in Java, and calc needs calc_pre first, since
 * calc_pre creates the history. write, parse, edit_pre and edit_post store, restore and edit the
 * plot size.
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

import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.Sizeof;
import org.jocl.cl_command_queue;
import org.jocl.cl_context;
import org.jocl.cl_context_properties;
import org.jocl.cl_device_id;
import org.jocl.cl_kernel;
import org.jocl.cl_mem;
import org.jocl.cl_platform_id;
import org.jocl.cl_program;

public class _oscillograph_gpu extends JMCADObject
{

    @Override
    public void write(RandomAccessFile raf) throws IOException
    {
        // The base class data comes first, then width as the plot width w_c and height as h_c,
        // which parse reads back.
        super.write(raf);
        raf.writeBytes("width = " + w_c + "\n");
        raf.writeBytes("height = " + h_c + "\n");
    }


    @Override
    public void parse(String file)
    {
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
                // Spaces, equals signs, commas and tabs all split tokens; a key with no value
                // makes nextToken throw, and the outer catch reports it and moves to the next
                // line.
                StringTokenizer st2 = new StringTokenizer(s, " =,\t");
                String cmd = st2.nextToken();
                if (cmd.equalsIgnoreCase("WIDTH"))
                {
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

    public _oscillograph_gpu()
    {
        // Single input IN and output OUT start as NaN, which calc reads as no new sample; the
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
            init();
        } catch (Exception err)
        {
            err.printStackTrace();
        }
    }

    @Override
    public void paint_info(Graphics g)
    {
        // While set, calc records samples but does not draw into offscreen.
        isPainted = true;

        if (offscreen != null)
        {
            g.drawImage(offscreen, 0, 0, this);
        } else  // グリッドが無ければダミー画像
        {
            // Before calc_pre there is no offscreen image, so a grid is built and shown; this
            // repeats on each such paint.
            g.drawImage(getImageGrid(), 0, 0, this);
        }
        isPainted = false;
    }

    private BufferedImage offscreen;
    private BufferedImage offscreen_grid;
    private Graphics2D offgraphics;
    private Graphics2D offgraphics_grid;
    /**
     * History with the newest sample at index 0, trimmed to w_c entries by calc.
     */
    private Vector valueY;
    /**
     * sy is data units per pixel and dy the offset that leaves a 2-pixel margin; calc sets both.
     */
    private double sy;
    private double min_y;
    private double max_y;
    private double dy;
    private int w_c;
    private int h_c;
    /**
     * Starts true, so calc draws nothing until the first paint_info has finished and cleared it.
     */
    private boolean isPainted = true;

    private BufferedImage getImageGrid()
    {
        // A panel not yet laid out reports 0, so the stored size is kept instead of giving the
        // image a zero size.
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
        // Integer division keeps the spacing in whole pixels, at least 1; 150 by 100 gives ten
        // lines each way, 15 and 10 pixels apart.
        double dx = Math.max(w_c / 10, 1);
        double i;
        for (i = 0; i < w_c; i += dx)
        {
            offgraphics_grid.draw(new Line2D.Double(i, 0, i, h_c));
        }
        double dh = Math.max(h_c / 10, 1);
        for (i = 0; i < h_c; i += dh)
        {
            offgraphics_grid.draw(new Line2D.Double(0, i, w_c, i));
        }
        return offscreen_grid;
    }

    @Override
    public void calc_pre()
    {
        // Each run clears the history, and min_y and max_y start at the extremes so the first
        // sample sets both.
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
        // offscreen is created before the OpenCL setup, so it exists even when that setup fails.
        offscreen = new BufferedImage(w_c, h_c, BufferedImage.TYPE_3BYTE_BGR);
        offgraphics = (Graphics2D) offscreen.getGraphics();


        // Receives the byte size of the context's device list.
        long[] numBytes = new long[1];
        try
        {
            // Obtain the first platform
            System.out.println("Obtaining platform...");
            // An earlier calc_pre leaves exceptions on; the null checks below need them off.
            CL.setExceptionsEnabled(false);
            // Only one platform ID is requested, so the first platform found is used.
            cl_platform_id[] platforms = new cl_platform_id[1];
            CL.clGetPlatformIDs(platforms.length, platforms, null);

            // Initialize the context properties
            cl_context_properties contextProperties = new cl_context_properties();
            contextProperties.addProperty(CL.CL_CONTEXT_PLATFORM, platforms[0]);

            // Create a context on a GPU device, falling back to a CPU device
            context =
                    CL.clCreateContextFromType(
                            contextProperties,
                            CL.CL_DEVICE_TYPE_GPU,
                            null,
                            null,
                            null);
            // With exceptions off, a failed context creation returns null instead of throwing,
            // which lets the CPU fallback run.
            if (context == null)
            {
                context =
                        CL.clCreateContextFromType(
                                contextProperties,
                                CL.CL_DEVICE_TYPE_CPU,
                                null,
                                null,
                                null);
                if (context == null)
                {
                    System.out.println("Unable to create a context");
                    // Returning here leaves joclinit false; the grid is built first.
                    getImageGrid();
                    return;
                }
                System.out.println("Created an OpenCL context on a CPU device.");
            } else
            {
                System.out.println("Created an OpenCL context on a GPU device.");
            }

            // From here a failing OpenCL call throws, and the catch below skips setting joclinit.
            CL.setExceptionsEnabled(true);

            // Get the size of the list of devices associated with the context
            CL.clGetContextInfo(context,
                    CL.CL_CONTEXT_DEVICES,
                    0,
                    null,
                    numBytes);

            // Obtain the cl_device_id list of the context
            int numDevices = (int) numBytes[0] / Sizeof.cl_device_id;
            // The cast applies to numBytes[0] before the division, which gives the device count;
            // only the first device gets a queue.
            cl_device_id[] devices = new cl_device_id[numDevices];
            CL.clGetContextInfo(context,
                    CL.CL_CONTEXT_DEVICES,
                    numBytes[0],
                    Pointer.to(devices),
                    null);

            // Create a command-queue for the first device
            commandQueue =
                    CL.clCreateCommandQueue(context,
                            devices[0],
                            0, null);

            // Create a program from the source code
            program =
                    CL.clCreateProgramWithSource(context,
                            1, new String[]{programSource}, null, null);
            // Build the program
            CL.clBuildProgram(program, 0,
                    null, null, null, null);

            // Create the kernel
            kernel = CL.clCreateKernel(program, "sampleKernel", null);
            // Set only after the kernel exists, so calc takes the OpenCL path only when every
            // setup step has succeeded.
            joclinit = true;
        } catch (Exception | LinkageError err)
        {
            // LinkageError: no OpenCL library on this machine.
            System.out.println("JOCL Error");
        }
        // The grid is built whether or not OpenCL is available.
        getImageGrid();
    }

    private JTextField tfw = new JTextField();
    private JTextField tfh = new JTextField();

    /**
     * Set by a successful setup in calc_pre and cleared when calc_post releases the objects; calc
     * picks the OpenCL or Java path from it.
     */
    private boolean joclinit = false;
    private cl_kernel kernel;
    private cl_context context;
    private cl_program program;
    private cl_command_queue commandQueue;

    /**
     * Runs once per history entry: param holds h_c, sy and dy, and each Y becomes h_c minus Y over
     * sy minus dy, the same mapping as the Java loop in calc.
     */
    private static String programSource =
            "__kernel void " +
                    "sampleKernel(__global double *Y," +
                    " __global  float *param)" +
                    " { " +
                    "int index = get_global_id(0);  " +
                    " Y[index]=param[0]-Y[index]/param[1]-param[2];" +
                    " } ";

    @Override
    public void calc()
    {
        // The output follows the input even for NaN or infinite values, since it is copied before
        // the check.
        out[0] = in[0];

        // NaN means no new sample has arrived.
        if (Double.isInfinite(in[0]) || Double.isNaN(in[0]))
        {
            return;
        }


        // Past w_c entries the oldest are cut from the tail, leaving one sample per pixel column.
        valueY.insertElementAt(new Double(in[0]), 0);

        if (valueY.size() > w_c)
        {
            valueY.setSize(w_c);
            valueY.trimToSize();
        }
        min_y = Math.min(min_y, in[0]);
        max_y = Math.max(max_y, in[0]);

        // Maps the data range onto h_c minus 4 pixels. Example: h_c 100, min_y 0 and max_y 96 give
        // sy 1 and dy 2, so 96 is drawn at y 2 and 0 at y 98.
        sy = (max_y - min_y) / (h_c - 4);
        // A constant input has no range; a scale of 1 draws it along the bottom margin.
        if (sy == 0)
        {
            sy = 1;
        }
        dy = -min_y / sy + 2;
        // Cleared so the same value is not recorded again unless a new sample arrives.
        in[0] = Double.NaN;

        if (isPainted)
        {
            return;
        } // 表示更新中

        offgraphics.drawImage(offscreen_grid, null, 0, 0);
        offgraphics.setColor(Color.GREEN);
        offgraphics.setStroke(new BasicStroke(2));
        int size = valueY.size() - 1;
        // A new array on each call, filled with raw values oldest first; both branches below
        // overwrite it in place with pixel y values.
        double[] vy = new double[valueY.size()];
        for (int i = 0; i < valueY.size(); i++)
        {
            vy[i] = (Double) valueY.elementAt(size - i);
        }
        if (joclinit) //OpenCL
        {
            // The order must match the kernel's param indices: h_c, then sy, then dy, narrowed to
            // float.
            float[] p = new float[3];
            p[0] = h_c;
            p[1] = (float) sy;
            p[2] = (float) dy;

            // Allocate the memory objects for the input- and output data
            cl_mem memObjects[] = new cl_mem[2];
            // CL_MEM_COPY_HOST_PTR copies vy into the buffer at creation; the kernel writes its
            // results into this same buffer.
            memObjects[0] = CL.clCreateBuffer(context,
                    CL.CL_MEM_READ_WRITE | CL.CL_MEM_COPY_HOST_PTR,
                    Sizeof.cl_double * vy.length, Pointer.to(vy), null);
            memObjects[1] = CL.clCreateBuffer(context,
                    CL.CL_MEM_READ_ONLY | CL.CL_MEM_COPY_HOST_PTR,
                    Sizeof.cl_float * p.length, Pointer.to(p), null);

            CL.clSetKernelArg(kernel, 0, Sizeof.cl_mem, Pointer.to(memObjects[0]));
            CL.clSetKernelArg(kernel, 1, Sizeof.cl_mem, Pointer.to(memObjects[1]));

            // Set the work-item dimensions
            long global_work_size[] = new long[]{vy.length};
            // One work item per sample, each in a work group of one.
            long local_work_size[] = new long[]{1};

            // Execute the kernel
            CL.clEnqueueNDRangeKernel(commandQueue, kernel, 1, null,
                    global_work_size, local_work_size, 0, null, null);

            // Read the output data
            CL.clEnqueueReadBuffer(commandQueue, memObjects[0], CL.CL_TRUE, 0,
                    vy.length * Sizeof.cl_double, Pointer.to(vy), 0, null, null);

            // Release memory objects
            CL.clReleaseMemObject(memObjects[0]);
            // The read above passes CL_TRUE, so it blocks until vy holds the kernel results; both
            // buffers are created and released again on every calc.
            CL.clReleaseMemObject(memObjects[1]);
        } else //JAVA
        {
            for (int j = 0; j < valueY.size(); j++)
            {
                // Java path: the same formula as the kernel, with every term in double.
                vy[j] = h_c - vy[j] / sy - dy;
            }
        }
        try
        {
            // Joins consecutive samples one pixel apart in x; a single sample draws no line.
            for (int i = 0; i < vy.length - 1; i++)
            {
                offgraphics.draw(new Line2D.Double(i, vy[i], i + 1, vy[i + 1]));
            }
            offgraphics.setColor(Color.YELLOW);
            // The running maximum is labelled at the top left and the minimum at the bottom left.
            offgraphics.drawString("" + max_y, 3, 10);
            offgraphics.drawString("" + min_y, 3, h_c - 3);
        } catch (Exception err)
        {
        }

        // Schedules paint_info, which copies offscreen to the screen.
        repaint();
    }

    @Override
    public void calc_post()
    {
        // After release, joclinit is false, so calc can use OpenCL again only after the next
        // calc_pre has set it up.
        if (joclinit)
        {
            CL.clReleaseKernel(kernel);
            CL.clReleaseProgram(program);
            CL.clReleaseCommandQueue(commandQueue);
            CL.clReleaseContext(context);
            joclinit = false;
        }

        if (valueY == null)
        {
            return;
        }
        // The final redraw uses the Java mapping, since the OpenCL objects are already released,
        // and it ignores isPainted.
        offgraphics.drawImage(offscreen_grid, null, 0, 0);
        offgraphics.setColor(Color.GREEN);
        offgraphics.setStroke(new BasicStroke(2));
        int size = valueY.size() - 1;
        double[] vy = new double[valueY.size()];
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

    @Override
    public void edit_post()
    {
        try
        {
            // Both parseInt calls run before setSize, so bad text leaves the size unchanged and
            // the catch reports it; otherwise the component becomes the plot width plus twice
            // panel_in's width.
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
            offscreen = null;
            // calc_pre rebuilds offscreen and the grid at the new size, clears the history and
            // runs the OpenCL setup again.
            calc_pre();
            validate();
        } catch (Exception err)
        {
            error(err);
        }
    }
}
