/*
 * Reads an image description from a data stream and later turns it into loaded images on a
 * SpriteAnimation. readFrom fills either one image id with an optional palette path, or parallel
 * arrays of ids and palette paths. prepare must run after readFrom: it gives the sprite one image,
 * or an array of images stacked vertically plus a table that maps each frame to the image holding
 * it. Any exception during loading is swallowed, which leaves the sprite's prepared flag false.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageSpec {
    public String name;
    public boolean single = true;
    public short imageId;
    public short[] imageIds;
    public String clutPath;        // clut file path (single)
    public String[] clutPaths;     // clut file paths (multi)

    /**
     * 读取:
     *   readUTF  → name
     *   count = readByte
     *     if count==1: imageId=readShort, hasClut=readBoolean → clut=readUTF
     *     else: for each: imageId, hasClut, clut
     */
    public final void readFrom(DataInputStream in) throws IOException {
        this.name = in.readUTF();

        byte count;
        // A count of exactly 1 takes the single form. Any other value takes the array form: 0
        // gives empty arrays, and a negative byte makes the array allocation throw.
        if ((count = in.readByte()) == 1) {
            this.imageId = in.readShort();
            if (in.readBoolean()) {
                this.clutPath = in.readUTF();
            }
        } else {
            this.single = false;
            this.imageIds = new short[count];
            // An entry stays null when its flag is false, and loadImage then uses the bank image
            // without a palette.
            this.clutPaths = new String[count];
            for (int i = 0; i < count; ++i) {
                this.imageIds[i] = in.readShort();
                if (in.readBoolean()) {
                    this.clutPaths[i] = in.readUTF();
                }
            }
        }
    }

    /**
     * single: image = bank[imageId] + clut (sprite is not marked as prepared)
     * multi:  images[] = bank[imageId] for each
     *         + build frameHitTable[i] = index of image containing frame i (low16) + startY (high16)
     */
    public final void prepare(SpriteAnimation sprite) {
        if (sprite.prepared)
            return;

        try {
            if (this.single) {
                sprite.singleImage = true;
                sprite.image = loadImage(this.imageId, this.clutPath);
                return;
            } else {
                sprite.singleImage = false;
                int imageCount = this.imageIds.length;
                Image[] images = new Image[imageCount];
                // Entry i is the bottom y of image i in the vertical stack, so image i covers
                // [cum[i-1], cum[i]). For example, heights 32, 16 and 48 give 32, 48 and 96.
                int[] cumulativeHeights = new int[imageCount];

                int totalHeight = 0;
                for (int i = 0; i < imageCount; ++i) {
                    images[i] = loadImage(this.imageIds[i], this.clutPaths[i]);
                    totalHeight += images[i].getHeight();
                    cumulativeHeights[i] = totalHeight;
                }
                sprite.images = images;

                // build frameHitTable
                SpriteData spriteData = sprite.frames;
                // frameSizes holds two entries per frame, so the frame count is half its length.
                // frameCoords is paired the same way, and entry 2f+1 is frame f's y.
                int frameCount = spriteData.frameSizes.length >> 1;
                int[] frameHitTable = new int[frameCount];

                for (int f = 0; f < frameCount; ++f) {
                    int frameAnchorY = spriteData.frameCoords[(f << 1) + 1];
                    int foundIdx = 0;
                    int lo = 0, hi = imageCount - 1;

                    // Each round tests both ends and the midpoint, then narrows from both sides.
                    // With cum 32, 48, 96 and y 40, the checks of [0,32) and [48,96) fail and mid
                    // 1 with [32,48) matches. If no image contains y, foundIdx stays 0.
                    while (lo <= hi) {
                        if (inRange(cumulativeHeights, lo, frameAnchorY)) {
                            foundIdx = lo;
                            break;
                        }

                        if (inRange(cumulativeHeights, hi, frameAnchorY)) {
                            foundIdx = hi;
                            break;
                        }

                        int mid = (lo + hi) >> 1;
                        if (inRange(cumulativeHeights, mid, frameAnchorY)) {
                            foundIdx = mid;
                            break;
                        }

                        if (cumulativeHeights[mid] > frameAnchorY) {
                            hi = mid - 1;
                            ++lo;
                        } else {
                            lo = mid + 1;
                            --hi;
                        }
                    }

                    // The low 16 bits hold the image index and the high 16 bits hold that image's
                    // top y. For example, index 1 with cum[0] 32 packs to (32 << 16) | 1. Image 0
                    // starts at 0, so its high bits stay clear.
                    frameHitTable[f] = foundIdx;
                    if (foundIdx > 0) {
                        frameHitTable[f] |= cumulativeHeights[foundIdx - 1] << 16;
                    }
                }

                sprite.frameImageIndex = frameHitTable;
            }

            // This is reached only in the array form. If an exception is thrown first, the flag
            // stays false and the next call runs the load again.
            sprite.prepared = true;
        } catch (Exception ex) {
            // load failures are ignored
        }
    }

    /**
     * Runs the same search as prepare's inline loop over a cumulative-height array and returns 0
     * when no entry's interval contains y.
     */
    private static int searchIndex(int[] arr, int y, int lo, int hi) {
        while (lo <= hi) {
            if (inRange(arr, lo, y)) {
                return lo;
            }
            if (inRange(arr, hi, y)) {
                return hi;
            }
            int mid = (lo + hi) >> 1;
            if (inRange(arr, mid, y)) {
                return mid;
            }
            if (arr[mid] > y) {
                hi = mid - 1;
                ++lo;
            } else {
                lo = mid + 1;
                --hi;
            }
        }
        return 0;
    }

    private static boolean inRange(int[] arr, int idx, int y) {
        int start = 0;
        // The interval is half-open and starts at 0 for the first entry. With arr 32, 48, y 32
        // belongs to index 1, not 0.
        if (idx > 0) start = arr[idx - 1];
        int end = arr[idx];
        return y >= start && y < end;
    }

    private static Image loadImage(short imageId, String clutPath) {
        ImageBank bank = ImageBank.getInstance();
        // With a palette path, the bank's raw bytes are combined with the palette resource loaded
        // from "/" + path. Otherwise the bank's ready image is used.
        return clutPath != null
                ? ResourceUtil.embedPaletteImage(bank.getBytes(imageId),
                  ResourceUtil.loadResourceBytes("/" + clutPath))
                : bank.getImage(imageId);
    }
}
