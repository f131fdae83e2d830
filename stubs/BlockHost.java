/*
 * Stand-in for the block-diagram host program, which is not part of this project: it loads one
 * block by its class name, shows it, opens its size dialog on a double-click, feeds it the
 * numbers read from standard input and saves it into the settings file.
 *
 * Usage: BlockHost <block class> [settings file]
 */
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class BlockHost
{
    public static void main(String[] args) throws Exception
    {
        final JMCADObject block = (JMCADObject) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        File settings = args.length > 1 ? new File(args[1]) : null;
        if (settings != null && settings.exists())
        {
            block.parse(new String(Files.readAllBytes(settings.toPath())));
        }

        SwingUtilities.invokeAndWait(() ->
        {
            final JFrame frame = new JFrame(args[0]);
            // A diagram holds its blocks at their own size, with no layout manager.
            final JPanel diagram = new JPanel(null)
            {
                @Override
                public Dimension getPreferredSize()
                {
                    return new Dimension(block.getWidth() + 20, block.getHeight() + 20);
                }
            };
            block.setLocation(10, 10);
            diagram.add(block);
            block.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseClicked(MouseEvent e)
                {
                    if (e.getClickCount() == 2)
                    {
                        block.edit_pre();
                        if (JOptionPane.showConfirmDialog(frame, block.edit_panel, args[0],
                                JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
                        {
                            block.edit_post();
                            frame.pack();
                        }
                    }
                }
            });
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setContentPane(diagram);
            frame.pack();
            frame.setVisible(true);
        });

        block.calc_pre();
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = reader.readLine()) != null)
        {
            if (line.trim().length() == 0)
            {
                continue;
            }
            block.in[0] = Double.parseDouble(line.trim());
            block.calc();
            System.out.println(block.out[0]);
        }
        block.calc_post();

        if (settings != null)
        {
            try (RandomAccessFile raf = new RandomAccessFile(settings, "rw"))
            {
                raf.setLength(0);
                block.write(raf);
            }
        }
    }
}
