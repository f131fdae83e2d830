/*
 * Tests the two plotting blocks by driving them the way the host does, with one window per block.
 * show places each block in a real frame so that its centre panel gets a size, and every Swing
 * call then runs on the event thread through onEdt. A run is always calc_pre, then calc once per
 * sample, then calc_post. The tests paint into an off-screen image and read single pixels or whole
 * pixel arrays. Both kinds of block record errors into the shared errors list and their windows
 * into frames, which is emptied by disposing after each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * Each block is shown in a window as the host shows it; calc and paint run on the event thread.
 */
public class OscillographTest
{
    /**
     * Every frame opened by show, so that closeWindows can dispose of them after each test.
     */
    private final List<JFrame> frames = new ArrayList<JFrame>();
    /**
     * Filled by the blocks' error overrides, so that tests can count reported errors rather than
     * see printed stack traces.
     */
    private final List<Exception> errors = new ArrayList<Exception>();

    @After
    public void closeWindows() throws Exception
    {
        onEdt(() ->
        {
            for (JFrame frame : frames)
            {
                frame.dispose();
            }
        });
    }

    /**
     * The subclass sends errors to the errors list instead of the base class's printStackTrace;
     * the error counts asserted in checkDialog and checkSaveAndRestore depend on it.
     */
    private _oscillograph oscillograph()
    {
        return new _oscillograph()
        {
            @Override
            public void error(Exception err)
            {
                errors.add(err);
            }
        };
    }

    private _oscillograph_gpu oscillographGpu()
    {
        return new _oscillograph_gpu()
        {
            @Override
            public void error(Exception err)
            {
                errors.add(err);
            }
        };
    }

    private static void onEdt(Runnable job) throws Exception
    {
        // invokeAndWait waits for the job and rethrows anything it throws wrapped in an
        // InvocationTargetException, so an assertion failing inside feed still fails the calling
        // test.
        SwingUtilities.invokeAndWait(job);
    }

    private <T extends JMCADObject> T show(T block) throws Exception
    {
        onEdt(() ->
        {
            JFrame frame = new JFrame();
            // With no layout manager the block keeps the size its own init gave it, as in the
            // host's diagram.
            JPanel diagram = new JPanel(null);
            diagram.setPreferredSize(new Dimension(400, 300));
            block.setLocation(10, 10);
            diagram.add(block);
            frame.setContentPane(diagram);
            frame.pack();
            // The frame must be shown and laid out before panel_c has a non-zero size; paint and
            // the width reads below rely on that.
            frame.setVisible(true);
            frames.add(frame);
        });
        return block;
    }

    /** Sends each sample through calc and checks that it reaches the output. */
    private static void feed(JMCADObject block, double... samples) throws Exception
    {
        onEdt(() ->
        {
            for (double sample : samples)
            {
                block.in[0] = sample;
                block.calc();
                // A delta of 0 demands the exact value; JUnit counts NaN equal to NaN and an
                // infinity equal to itself, so passing those on is checked too.
                assertEquals(sample, block.out[0], 0);
            }
        });
    }

    private static BufferedImage paint(JMCADObject block) throws Exception
    {
        // BufferedImage rejects a zero width or height, so the block must already be shown.
        BufferedImage image = new BufferedImage(block.panel_c.getWidth(), block.panel_c.getHeight(), BufferedImage.TYPE_INT_RGB);
        onEdt(() ->
        {
            Graphics g = image.getGraphics();
            // Calls paint_info directly rather than repainting, so the image holds the current
            // state without waiting on the repaint queue.
            block.paint_info(g);
            g.dispose();
        });
        return image;
    }

    private static int[] pixels(BufferedImage image)
    {
        // Packed RGB in row-major order, so two images of equal size compare element by element.
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    /** The row of the topmost green pixel in column x above toY, or -1 where there is none. */
    private static int topGreen(BufferedImage image, int x, int toY)
    {
        for (int y = 0; y < toY; y++)
        {
            if (image.getRGB(x, y) == Color.GREEN.getRGB())
            {
                return y;
            }
        }
        return -1;
    }

    private static List<JTextField> fields(Container panel)
    {
        List<JTextField> found = new ArrayList<JTextField>();
        for (Component c : panel.getComponents())
        {
            if (c instanceof JTextField)
            {
                found.add((JTextField) c);
            } else if (c instanceof Container)
            {
                // Recurses depth-first in component order, so the first two fields found are taken
                // as width and height.
                found.addAll(fields((Container) c));
            }
        }
        return found;
    }

    @Test
    public void oscillographRunDrawsTheTraceOverTheGrid() throws Exception
    {
        _oscillograph block = show(oscillograph());
        onEdt(block::calc_pre);
        int width = block.panel_c.getWidth();
        int height = block.panel_c.getHeight();

        // One sample per column, with values 0 to width - 1, so the trace climbs steadily from
        // left to right.
        double[] ramp = new double[width];
        for (int i = 0; i < width; i++)
        {
            ramp[i] = i;
        }
        feed(block, ramp);
        onEdt(block::calc_post);
        BufferedImage image = paint(block);

        // A gray pixel at the left edge, halfway down, is taken as a grid line.
        assertEquals(Color.GRAY.getRGB(), image.getRGB(0, height / 2));
        int newest = topGreen(image, width - 1, height);
        int oldest = topGreen(image, 0, height);
        assertTrue("newest sample at the right edge", newest >= 0);
        // Smaller rows are higher on screen, so the oldest sample, 0, must sit below the newest,
        // width - 1.
        assertTrue("largest sample higher than the smallest", oldest > newest);
    }

    @Test
    public void oscillographDialogResizesTheBlock() throws Exception
    {
        checkDialog(show(oscillograph()));
    }

    @Test
    public void oscillographSavesAndRestoresItsSize() throws Exception
    {
        checkSaveAndRestore(oscillograph(), oscillograph());
    }

    @Test
    public void gpuRunDrawsTheSameTraceAsTheJavaBlock() throws Exception
    {
        _oscillograph plain = show(oscillograph());
        _oscillograph_gpu gpu = show(oscillographGpu());
        onEdt(plain::calc_pre);
        onEdt(gpu::calc_pre);
        // The gpu block gets its first paint before feeding; it draws only after that.
        paint(gpu);

        double[] samples = new double[200];
        for (int i = 0; i < samples.length; i++)
        {
            samples[i] = Math.sin(i / 10.0) * 40 + i;
        }
        feed(plain, samples);
        feed(gpu, samples);
        // Both blocks are compared once while the run is open and again after calc_post.
        assertArrayEquals(pixels(paint(plain)), pixels(paint(gpu)));

        onEdt(plain::calc_post);
        onEdt(gpu::calc_post);
        assertArrayEquals(pixels(paint(plain)), pixels(paint(gpu)));
    }

    @Test
    public void gpuDialogResizesTheBlock() throws Exception
    {
        _oscillograph_gpu block = show(oscillographGpu());
        paint(block);
        checkDialog(block);
    }

    @Test
    public void gpuSavesAndRestoresItsSize() throws Exception
    {
        checkSaveAndRestore(oscillographGpu(), oscillographGpu());
    }

    private void checkDialog(JMCADObject block) throws Exception
    {
        onEdt(block::calc_pre);
        feed(block, 5, 9, 1, 7);
        onEdt(block::edit_pre);
        List<JTextField> size = fields(block.edit_panel);
        assertEquals("" + block.panel_c.getWidth(), size.get(0).getText());
        assertEquals("" + block.panel_c.getHeight(), size.get(1).getText());

        size.get(0).setText("200");
        size.get(1).setText("80");
        onEdt(block::edit_post);
        // The new size applies to the plot area alone: a width of 200 plus one port panel on each
        // side.
        assertEquals(200, block.panel_c.getWidth());
        assertEquals(80, block.panel_c.getHeight());
        assertEquals(200 + 2 * block.panel_in.getWidth(), block.getWidth());

        // The history starts empty: two new samples draw only at the left edge.
        feed(block, 3, 4);
        BufferedImage image = paint(block);
        assertTrue(topGreen(image, 0, 80) >= 0);
        // After the resize only the two new samples exist, so column 4 holds no trace.
        assertEquals(-1, topGreen(image, 4, 80));

        size.get(0).setText("wide");
        onEdt(block::edit_post);
        assertEquals(1, errors.size());
        // A width that is not a number is reported once, and the previous width of 200 is kept.
        assertEquals(200, block.panel_c.getWidth());
    }

    private void checkSaveAndRestore(JMCADObject saved, JMCADObject restored) throws Exception
    {
        // Parsed before show, so the saved block starts at a 60 x 70 plot.
        saved.parse("width = 60\nheight = 70\n");
        show(saved);
        File file = File.createTempFile("oscillograph", ".txt");
        file.deleteOnExit();
        String text;
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw"))
        {
            saved.write(raf);
            raf.seek(0);
            byte[] bytes = new byte[(int) raf.length()];
            raf.readFully(bytes);
            text = new String(bytes);
        }
        assertEquals("width = 60\nheight = 70\n", text);

        restored.parse(text);
        // w counts the ports as well: 60 + 2 * 20 = 100, with the 20-px port panels of init.
        assertEquals(100, restored.w);
        assertEquals(70, restored.h);
        assertTrue(errors.isEmpty());

        // The bad width is reported and skipped, while the valid height on the next line still
        // applies.
        restored.parse("width = many\nheight = 80\n");
        assertEquals(1, errors.size());
        assertEquals(100, restored.w);
        assertEquals(80, restored.h);
    }

    @Test
    public void historyHoldsAtMostThePlotWidth() throws Exception
    {
        _oscillograph block = show(oscillograph());
        onEdt(block::calc_pre);
        int width = block.panel_c.getWidth();
        int height = block.panel_c.getHeight();

        // The top sample comes first and must drop off once width samples follow it.
        feed(block, 100);
        // 100 then width zeros gives width + 1 samples, one more than the history holds, so the
        // peak at 100 must be gone from the upper half of column 0.
        feed(block, new double[width]);
        assertEquals(-1, topGreen(paint(block), 0, height / 2));
    }

    @Test
    public void infiniteOrMissingSampleIsPassedOnButNeitherStoredNorDrawn() throws Exception
    {
        checkSkippedSamples(oscillograph(), oscillograph());
        checkSkippedSamples(oscillographGpu(), oscillographGpu());
    }

    private void checkSkippedSamples(JMCADObject finite, JMCADObject withGaps) throws Exception
    {
        show(finite);
        show(withGaps);
        onEdt(finite::calc_pre);
        onEdt(withGaps::calc_pre);
        // The gpu block draws only after its first paint.
        paint(finite);
        paint(withGaps);

        // NaN is what the input holds when no new sample has arrived.
        feed(finite, 0, 100, 50);
        // The infinity and the NaN must leave no mark, so the pixels match the block fed 0, 100,
        // 50.
        feed(withGaps, 0, 100, Double.POSITIVE_INFINITY, Double.NaN, 50);
        assertArrayEquals(pixels(paint(finite)), pixels(paint(withGaps)));
    }

    @Test
    public void constantInputIsDrawnAlongTheBottom() throws Exception
    {
        for (JMCADObject block : new JMCADObject[]{show(oscillograph()), show(oscillographGpu())})
        {
            onEdt(block::calc_pre);
            paint(block);
            feed(block, 7, 7, 7);
            // For a plot 80 px high the line lies on row 77, three rows above the bottom edge.
            assertEquals(block.panel_c.getHeight() - 3, topGreen(paint(block), 1, block.panel_c.getHeight()));
        }
    }

    @Test
    public void runEndWithoutAStartDrawsNothing() throws Exception
    {
        // The blocks are never shown or started; the test passes as long as neither call throws.
        onEdt(oscillograph()::calc_post);
        onEdt(oscillographGpu()::calc_post);
    }

    /** Off the event thread, so that a grid loop that never ends fails the test alone. */
    @Test(timeout = 20000)
    public void plotUnderTenPixelsGetsItsGrid() throws Exception
    {
        for (JMCADObject block : new JMCADObject[]{oscillograph(), oscillographGpu()})
        {
            // A 5 x 5 plot with no window, so calc_pre builds the grid at that size directly on
            // the test thread.
            block.parse("width = 5\nheight = 5\n");
            block.calc_pre();
        }
    }
}
