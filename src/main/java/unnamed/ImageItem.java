/*
 * A ButtonGroup item that draws its text inside its bounds in the color held in imageId. It is set
 * up with flag 2, state 0 and setBounds(2, 2, 2, 2), and its height comes from
 * Settings.colors[327] when that value is positive.
 */
package unnamed;

public final class ImageItem extends ButtonGroup {

    public String text;
    public int imageId;
    public int fixedHeight;

    public ImageItem() {
        this.flags = StringUtil.setFlag(this.flags, 2);
        this.state = 0;
        setBounds(2, 2, 2, 2);
        fixedHeight = Settings.colors[327];
    }
    

    /**
     * A positive fixedHeight replaces the height computed by ButtonGroup.
     */
    public final boolean hasFixedHeight() {
        return this.fixedHeight > 0;
    }

    public final int getHeight() {
        if (!hasFixedHeight()) {
            return super.getHeight();
        }
        return fixedHeight;
    }
    

    /**
     * Nothing is drawn when the text is empty.
     */
    public final void paint(Graphics2 g) {
        String text = this.text;
        if (StringUtil.isNotEmpty(text)) {
            g.setColor(imageId);
            g.drawText(text, bounds[0], bounds[1], bounds[2], bounds[3], 2, 2);
        }
    }
}
