package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen2 extends BaseCanvas {
    private Image frame;


    private int imageX;


    private int imageY;


    private Vector frames;


    private int frameIndex;


    private long lastFrameTime;


    public SplashScreen2() {
        visible = true;
        loadLogo();
    }


    /**
     * Loads the logo frames and settings from logo.fs.
     *
     * File format: image1&image2&image3;portalName;portalUrl
     */
    private void loadLogo() {
        final String text;

        if ((text = ResourceUtil.loadVerifiedText("/logo.fs")) == null) {
            showNextScreen();
            return;
        }
        // Parse frame images
        {
            final String trimmed;

            if ((trimmed = text.trim()).length() == 0) {
                showNextScreen();
                return;
            }
            // Split frames/settings
            {
                int sep;
                final String frameData;
                final String settings;

                // A separator at index 0 is not counted, so text starting with ';' is treated
                // entirely as frame names.
                if ((sep = trimmed.indexOf(';')) > 0) {
                    frameData = trimmed.substring(0, sep);
                    settings = trimmed.substring(sep + 1);

                } else {
                    frameData = trimmed;
                    settings = null;
                }
                // Load frames
                loadFrames(frameData);

                // Parse settings if available
                if (settings != null) {
                    // Without a name before ';', the whole settings text becomes the URL and
                    // portalName keeps its current value.
                    if ((sep = settings.indexOf(';')) > 0) {
                        GameData.portalName = settings.substring(0, sep);
                        GameData.portalUrl = settings.substring(sep + 1);

                    } else {
                        GameData.portalUrl = settings;
                    }
                }
            }
        }
        // Nothing could be loaded, so the logo is skipped.
        if (frames.size() == 0) {
            showNextScreen();
            return;
        }
        frame = (Image) frames.elementAt(0);
        centerImage();
    }


    /**
     * Centers the current logo frame.
     */
    private void centerImage() {
        // The shift binds looser than the subtraction, so this is (240 - width) / 2; a 100-pixel
        // frame gives x = 70. A frame wider than 240 gives a negative x and is cropped evenly.
        imageX = 240 - frame.getWidth() >> 1;
        imageY = 320 - frame.getHeight() >> 1;

        // Restarts the 2000 ms display timer each time a frame is shown.
        lastFrameTime = System.currentTimeMillis();
    }


    /**
     * Parses and applies player settings.
     *
     * Settings format: portalName;portalUrl
     */
    private static void parseSettings(final String settings) {
        if (settings == null) {
            return;
        }
        {
            int sep;

            if ((sep = settings.indexOf(';')) > 0) {
                GameData.portalName = settings.substring(0, sep);
                GameData.portalUrl = settings.substring(sep + 1);

            } else {
                GameData.portalUrl = settings;
            }
        }
    }


    /**
     * Loads logo frames from ampersand-separated image names.
     */
    private void loadFrames(final String s) {
        frames = new Vector<Image>();

        for (int i = 0, end; i < s.length(); i = end + 1) {
            // Find next separator
            if ((end = s.indexOf('&', i + 1)) < 0) {
                end = s.length();
            }
            // Load image resource
            try {
                final byte[] data;

                // A name whose image fails to load is skipped silently, so frames holds only the
                // loaded images, in file order.
                frames.addElement(Image.createImage((data = ResourceUtil.loadSecureResource('/' + s.substring(i, end))), 0, data.length));

            } catch (Exception e) {
            }
        }
    }


    /**
     * Advances to the next game state.
     */
    private static void showNextScreen() {
        // Pop then push replaces this screen rather than stacking on it.
        GameCanvas.popScreen();
        GameCanvas.pushScreen(new TitleScreen());
    }


    /**
     * Draws the logo screen.
     */
    public final void draw(final Graphics graphics) {
        ResourceUtil.fillScreen(graphics, 0xFFFFFF);

        // Exit early if image not loaded
        if (frame == null) {
            return;
        }
        graphics.drawImage(frame, imageX, imageY, Graphics.TOP | Graphics.LEFT);
    }


    /**
     * Updates logo state.
     */
    public final void update() {
        final long now;

        if ((now = System.currentTimeMillis()) - lastFrameTime < 2000) {
            return;
        }
        // Advance to next frame
        if (++frameIndex >= frames.size()) {
            showNextScreen();
            return;
        }
        // Update frame
        lastFrameTime = now;
        frame = (Image) frames.elementAt(frameIndex);
        centerImage();
    }
}
