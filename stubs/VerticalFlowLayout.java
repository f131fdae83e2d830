/*
 * Stand-in for the host program's VerticalFlowLayout: stacks the rows top to bottom.
 */
import java.awt.GridLayout;

public class VerticalFlowLayout extends GridLayout
{
    public VerticalFlowLayout()
    {
        super(0, 1);
    }
}
