import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

final class BitmapSprite {
    static short[] pixelBuffer = null;
    int moduleCount;
    byte[] moduleWidths;
    byte[] moduleHeights;
    int imageModuleCount;
    int[] rectColors;
    byte[] rectWidths;
    byte[] rectHeights;
    byte[] frameModuleCounts;
    short[] frameFirstModules;
    byte[] frameRects;
    byte[] frameModules;
    byte[] animFrameCounts;
    short[] animFirstFrames;
    byte[] animFrames;
    short[][] palettes;
    int paletteCount;
    int currentPalette;
    boolean hasAlpha;
    short pixelFormat;
    int rleIndexMask;
    int rleCountShift;
    byte[] imageData;
    short[] imageOffsets;
    short[][] cachedImages;
    static boolean releaseAfterCache = true;
    static int textWidth;
    static int textHeight;
    byte[] charFrames;
    public int lineSpacing = 2;
    static int textStart = -1;
    static int textEnd = -1;

    final void clear() {
        this.moduleWidths = null;
        this.moduleHeights = null;
        this.frameModuleCounts = null;
        this.frameFirstModules = null;
        this.frameRects = null;
        this.frameModules = null;
        this.animFrameCounts = null;
        this.animFirstFrames = null;
        this.animFrames = null;
        this.rectColors = null;
        this.rectWidths = null;
        this.rectHeights = null;
        this.releaseImageData();
        if (this.cachedImages != null) {
            for (int i = 0; i < this.cachedImages.length; ++i) {
                this.cachedImages[i] = null;
            }
        }
        this.cachedImages = null;
    }

    /**
     * Reads a sprite blob starting at offset; the first six bytes are skipped. All counts are
     * 16-bit little-endian, so two bytes 0x34 0x12 give 0x1234.
     */
    final void load(byte[] data, int offset) {
        int pos = offset + 6;
        this.moduleCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
        this.imageModuleCount = 0;
        if (this.moduleCount > 0) {
            this.moduleWidths = new byte[this.moduleCount];
            this.moduleHeights = new byte[this.moduleCount];
            for (int module = 0; module < this.moduleCount; ++module) {
                // 254 marks a module drawn as a solid-colour rectangle
                if ((data[pos] & 0xFF) == 254) {
                    if (this.rectColors == null) {
                        // Sized once, at the first rect, to the modules still unread; a rect seen
                        // later reuses this array.
                        int rectCount = this.moduleCount - this.imageModuleCount;
                        this.rectColors = new int[rectCount];
                        this.rectWidths = new byte[rectCount];
                        this.rectHeights = new byte[rectCount];
                    }
                    int rect = module - this.imageModuleCount;
                    ++pos;
                    this.rectColors[rect] = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24);
                    this.rectWidths[rect] = data[pos++];
                    this.rectHeights[rect] = data[pos++];
                    this.moduleWidths[module] = this.rectWidths[rect];
                    this.moduleHeights[module] = this.rectHeights[rect];
                } else {
                    this.moduleWidths[module] = data[pos++];
                    this.moduleHeights[module] = data[pos++];
                    ++this.imageModuleCount;
                }
            }
        }
        int count = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
        if (count > 0) {
            // Four bytes per frame entry: module low byte, x, y, and flags whose top two bits
            // extend the module index.
            this.frameModules = new byte[count << 2];
            System.arraycopy(data, pos, this.frameModules, 0, this.frameModules.length);
            pos += this.frameModules.length;
        }
        count = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
        if (count > 0) {
            this.frameModuleCounts = new byte[count];
            this.frameFirstModules = new short[count];
            for (int j = 0; j < count; ++j) {
                this.frameModuleCounts[j] = data[pos++];
                // Skips a padding byte between the count and the 16-bit first index.
                ++pos;
                this.frameFirstModules[j] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
            }
            int rectBytes = count << 2;
            this.frameRects = new byte[rectBytes];
            for (int j = 0; j < rectBytes; ++j) {
                this.frameRects[j] = data[pos++];
            }
        }
        count = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
        if (count > 0) {
            // Five bytes per animation step: frame low byte, time, x, y, flags.
            this.animFrames = new byte[count * 5];
            System.arraycopy(data, pos, this.animFrames, 0, this.animFrames.length);
            pos += this.animFrames.length;
        }
        count = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
        if (count > 0) {
            this.animFrameCounts = new byte[count];
            this.animFirstFrames = new short[count];
            for (int j = 0; j < count; ++j) {
                this.animFrameCounts[j] = data[pos++];
                ++pos;
                this.animFirstFrames[j] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
            }
        }
        // With no image modules there are no palettes or pixels to read, so palettes stays null
        // and buildCache returns early.
        if (this.moduleCount <= 0) {
            return;
        }
        if (this.imageModuleCount <= 0) {
            return;
        }
        ++pos;
        ++pos;
        this.paletteCount = data[pos++] & 0xFF;
        int colorCount = data[pos++] & 0xFF;
        // A stored count of zero means a full 256-entry palette.
        if (colorCount == 0) {
            colorCount = 256;
        }
        this.palettes = new short[this.paletteCount][];
        for (int j = 0; j < this.paletteCount; ++j) {
            this.palettes[j] = new short[colorCount];
            for (int k = 0; k < colorCount; ++k) {
                int color = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
                // Colours are 4444 ARGB; any alpha nibble below 0xF makes drawPixels blend the
                // pixels.
                if ((color & 0xF000) != 61440) {
                    this.hasAlpha = true;
                }
                this.palettes[j][k] = (short)(color & 0xFFFF);
            }
        }
        this.pixelFormat = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
        if (this.pixelFormat == 25840) {
            // run-length format: low bits index the palette, high bits hold the repeat count
            int bits = colorCount - 1;
            this.rleIndexMask = 1;
            this.rleCountShift = 0;
            while (bits != 0) {
                bits >>= 1;
                this.rleIndexMask <<= 1;
                ++this.rleCountShift;
            }
            --this.rleIndexMask;
        }
        if (this.imageModuleCount > 0) {
            // The first pass totals the chunk lengths so imageData is allocated once; the second
            // pass copies. Offsets are shorts read unsigned, so the total must stay under 65536.
            this.imageOffsets = new short[this.moduleCount];
            int total = 0;
            int scan = pos;
            for (int j = 0; j < this.moduleCount; ++j) {
                int length = (data[scan++] & 0xFF) + ((data[scan++] & 0xFF) << 8);
                this.imageOffsets[j] = (short)total;
                scan += length;
                total += length;
            }
            this.imageData = new byte[total];
            for (int j = 0; j < this.moduleCount; ++j) {
                int length = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
                System.arraycopy(data, pos, this.imageData, this.imageOffsets[j] & 0xFFFF, length);
                pos += length;
            }
        }
    }

    final void buildCache(int palette, int firstModule, int lastModule, int sourcePalette) {
        // Read before the early return so the whole call sees one value.
        boolean release = releaseAfterCache;
        if (this.imageModuleCount == 0 || this.palettes == null) {
            return;
        }
        if (lastModule < 0) {
            lastModule = this.imageModuleCount - 1;
        }
        if (this.cachedImages == null) {
            this.cachedImages = new short[this.paletteCount * this.imageModuleCount][];
        }
        // A non-negative sourcePalette shares the already decoded arrays rather than decoding
        // again.
        if (sourcePalette >= 0) {
            for (int module = firstModule; module <= lastModule; ++module) {
                this.cachedImages[palette * this.imageModuleCount + module] = this.cachedImages[sourcePalette * this.imageModuleCount + module];
            }
        } else {
            int savedPalette = this.currentPalette;
            // decodeImage reads currentPalette, so it is switched for the loop and restored
            // afterwards.
            this.currentPalette = palette;
            for (int module = firstModule; module <= lastModule; ++module) {
                try {
                    int width = this.moduleWidths[module] & 0xFF;
                    int height = this.moduleHeights[module] & 0xFF;
                    if (width > 0 && height > 0) {
                        this.cachedImages[palette * this.imageModuleCount + module] = this.decodeImage(module, 1);
                    }
                }
                catch (Exception ex) {}
            }
            this.currentPalette = savedPalette;
        }
        // After release, decodeImage returns null, so modules missing from the cache no longer
        // draw.
        if (release) {
            this.releaseImageData();
        }
    }

    final void releaseImageData() {
        this.imageData = null;
        this.imageOffsets = null;
        if (this.palettes != null) {
            for (int i = 0; i < this.palettes.length; ++i) {
                this.palettes[i] = null;
            }
            this.palettes = null;
        }
    }

    final int getAnimFrameTime(int anim, int frame) {
        return this.animFrames[(this.animFirstFrames[anim] + frame) * 5 + 1] & 0xFF;
    }

    final int getAnimFrameCount(int anim) {
        return this.animFrameCounts[anim] & 0xFF;
    }

    final int getFrameModuleCount(int frame) {
        return this.frameModuleCounts[frame] & 0xFF;
    }

    final int getOffsetX(int frame) {
        return this.frameRects[frame * 4 + 2] & 0xFF;
    }

    final int getOffsetY(int frame) {
        return this.frameRects[frame * 4 + 3] & 0xFF;
    }

    final int getAnimFrame(int anim, int frame) {
        int index = (this.animFirstFrames[anim] + frame) * 5;
        // The top two flag bits give bits 8 and 9, so frame indices reach 1023.
        return this.animFrames[index] & 0xFF | (this.animFrames[index + 4] & 0xC0) << 2;
    }

    final void paintAnimFrame(Graphics graphics, int anim, int frame, int x, int y, int flags, int offsetX, int offsetY) {
        int index = (this.animFirstFrames[anim] + frame) * 5;
        int frameIndex = this.animFrames[index] & 0xFF | (this.animFrames[index + 4] & 0xC0) << 2;
        int dx;
        // Flag 1 mirrors horizontally and flag 2 vertically; a mirrored offset flips sign.
        if ((flags & 1) != 0) {
            dx = offsetX + this.animFrames[index + 2];
        } else {
            dx = offsetX - this.animFrames[index + 2];
        }
        int dy;
        if ((flags & 2) != 0) {
            dy = offsetY + this.animFrames[index + 3];
        } else {
            dy = offsetY - this.animFrames[index + 3];
        }
        // The step's own flip bits are XORed in, so mirroring twice cancels.
        this.paintFrame(graphics, frameIndex, x - dx, y - dy, flags ^ this.animFrames[index + 4] & 15, dx, dy);
    }

    final void paintFrame(Graphics graphics, int frame, int x, int y, int flags, int offsetX, int offsetY) {
        int count = this.frameModuleCounts[frame] & 0xFF;
        for (int i = 0; i < count; ++i) {
            this.paintFrameModule(graphics, frame, i, x, y, flags, offsetX, offsetY);
        }
    }

    final void paintFrameModule(Graphics graphics, int frame, int part, int x, int y, int flags, int offsetX, int offsetY) {
        int index = (this.frameFirstModules[frame] + part) << 2;
        int moduleFlags = this.frameModules[index + 3] & 0xFF;
        int module = this.frameModules[index] & 0xFF | (moduleFlags & 0xC0) << 2;
        int drawX = (flags & 1) != 0 ? x - this.frameModules[index + 1] : x + this.frameModules[index + 1];
        int drawY = (flags & 2) != 0 ? y - this.frameModules[index + 2] : y + this.frameModules[index + 2];
        // flag 0x10: the entry refers to another frame instead of a module
        if ((moduleFlags & 16) != 0) {
            this.paintFrame(graphics, module, drawX, drawY, flags ^ moduleFlags & 15, offsetX, offsetY);
            return;
        }
        // A mirrored module is drawn from its far edge, so its size is taken off.
        if ((flags & 1) != 0) {
            drawX -= this.moduleWidths[module] & 0xFF;
        }
        if ((flags & 2) != 0) {
            drawY -= this.moduleHeights[module] & 0xFF;
        }
        // scale is fixed point with 256 as 1.0; at 128, x 40 lands on 20.
        this.paintModule(graphics, module, drawX * GameCanvas.scale >> 8, drawY * GameCanvas.scale >> 8, flags ^ moduleFlags & 15);
    }

    final void paintModule(Graphics graphics, int module, int x, int y, int flags) {
        int width = this.moduleWidths[module] & 0xFF;
        int height = this.moduleHeights[module] & 0xFF;
        int scaledWidth = width * GameCanvas.scale >> 8;
        int scaledHeight = height * GameCanvas.scale >> 8;
        if (scaledWidth <= 0 || scaledHeight <= 0) {
            return;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Cheap rejection against the clip before any decoding.
        if (x + scaledWidth < clipX) return;
        if (y + scaledHeight < clipY) return;
        if (x >= clipX + clipWidth) return;
        if (y >= clipY + clipHeight) return;
        if (module >= this.imageModuleCount) {
            int rect = module - this.imageModuleCount;
            graphics.setColor(this.rectColors[rect]);
            graphics.fillRect(x, y, this.rectWidths[rect] & 0xFF, this.rectHeights[rect] & 0xFF);
            return;
        }
        short[] pixels = null;
        if (this.cachedImages != null && this.currentPalette < this.cachedImages.length) {
            pixels = this.cachedImages[this.currentPalette * this.imageModuleCount + module];
            // Falls back to the palette 0 image when this palette was never cached.
            if (pixels == null && this.currentPalette > 0) {
                pixels = this.cachedImages[0 + module];
            }
        }
        if (pixels == null && (pixels = this.decodeImage(module, 1)) == null) return;
        if ((flags & 1) != 0) {
            // Maps the flip bits onto DirectGraphics transforms: both flips is a 180 rotation,
            // otherwise FLIP_HORIZONTAL or FLIP_VERTICAL.
            flags = (flags & 2) != 0 ? 180 : 8192;
        } else if ((flags & 2) != 0) {
            flags = 16384;
        }
        try {
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            // Width and scan length use the scaled width, so the pixel array must already match
            // that size.
            directGraphics.drawPixels(pixels, this.hasAlpha, 0, scaledWidth, x, y, scaledWidth, scaledHeight, flags, 4444);
            return;
        }
        catch (Exception ex) {
            return;
        }
    }

    final short[] decodeImage(int module, int bufferMode) {
        if (this.imageData == null) return null;
        if (this.imageOffsets == null) return null;
        int width = this.moduleWidths[module] & 0xFF;
        int height = this.moduleHeights[module] & 0xFF;
        short[] pixels = pixelBuffer;
        // Mode 1 gets a fresh array; other modes write into the shared static pixelBuffer.
        if (bufferMode == 1) {
            // The 7 spare cells absorb overrun: the nibble and 2-bit loops write 2 or 4 pixels at
            // a time, and an RLE run can pass size.
            pixels = new short[width * height + 7];
        }
        short[] palette = this.palettes[this.currentPalette];
        if (palette == null) {
            return null;
        }
        byte[] source = this.imageData;
        int pos = this.imageOffsets[module] & 0xFFFF;
        int out = 0;
        int size = width * height;
        if (this.pixelFormat == 25840) {
            while (out < size) {
                int value = source[pos++] & 0xFF;
                short color = palette[value & this.rleIndexMask];
                int repeat = value >> this.rleCountShift;
                // repeat counts extra copies, so a run always writes repeat plus one pixels.
                while (repeat-- >= 0) {
                    pixels[out++] = color;
                }
            }
        } else if (this.pixelFormat == 5632) {
            // 4 bits per pixel
            while (out < size) {
                pixels[out++] = palette[source[pos] >> 4 & 15];
                pixels[out++] = palette[source[pos] & 15];
                ++pos;
            }
        } else if (this.pixelFormat == 1024) {
            // 2 bits per pixel
            while (out < size) {
                pixels[out++] = palette[source[pos] >> 6 & 3];
                pixels[out++] = palette[source[pos] >> 4 & 3];
                pixels[out++] = palette[source[pos] >> 2 & 3];
                pixels[out++] = palette[source[pos] & 3];
                ++pos;
            }
        }
        return pixels;
    }

    final void measureText(String text, int spacing) {
        textWidth = 0;
        // Module 0 sets the height of one line and the width of a space.
        textHeight = this.moduleHeights[0] & 0xFF;
        int lineWidth = 0;
        int start = textStart >= 0 ? textStart : 0;
        int end = textEnd >= 0 ? textEnd : text.length();
        for (int i = start; i < end; ++i) {
            // Characters are taken modulo 256 to index charFrames.
            int ch = text.charAt(i) & 0xFF;
            int frame;
            if (ch > 32) {
                frame = this.charFrames[ch] & 0xFF;
            } else {
                if (ch == 32) {
                    // frameModules[1] is the x of the first frame entry, used here as the gap
                    // between glyphs.
                    lineWidth += (this.moduleWidths[0] & 0xFF) + this.frameModules[1];
                    continue;
                }
                if (ch == 10) {
                    if (lineWidth > textWidth) {
                        textWidth = lineWidth;
                    }
                    lineWidth = 0;
                    if (spacing != -1) {
                        textHeight += spacing + (this.moduleHeights[0] & 0xFF);
                        continue;
                    }
                    textHeight += this.lineSpacing + (this.moduleHeights[0] & 0xFF);
                    continue;
                }
                // code 1 skips the next character, code 2 takes it as a raw frame index
                if (ch == 1) {
                    ++i;
                    continue;
                }
                if (ch != 2) {
                    continue;
                }
                ++i;
                frame = text.charAt(i) & 0xFF;
            }
            int module = this.frameModules[this.frameFirstModules[frame] << 2] & 0xFF;
            // Glyph advance is module width minus one minus the glyph's own x offset, plus the
            // gap.
            lineWidth += (this.moduleWidths[module] & 0xFF) - 1 - this.frameModules[(this.frameFirstModules[frame] << 2) + 1] + this.frameModules[1];
        }
        if (lineWidth > textWidth) {
            textWidth = lineWidth;
        }
        if (textWidth > 0) {
            // The trailing gap after the last glyph is taken off.
            textWidth -= this.frameModules[1];
        }
        // A single character gets one extra pixel back.
        if (text.length() != 1) return;
        ++textWidth;
    }

    final void drawText(Graphics graphics, String text, int x, int y, int anchor, int spacing) {
        // Frame 32's y offset is used as the line height.
        int lineHeight = this.getOffsetY(32);
        // 43 covers RIGHT 8, HCENTER 1, BOTTOM 32 and VCENTER 2; only these need a measure first.
        if ((anchor & 43) != 0) {
            this.measureText(text, spacing);
            if ((anchor & 8) != 0) {
                x -= textWidth;
            } else if ((anchor & 1) != 0) {
                x -= textWidth >> 1;
            }
            if ((anchor & 32) != 0) {
                y -= textHeight;
            } else if ((anchor & 2) != 0) {
                y -= textHeight >> 1;
            }
        }
        int drawX = x;
        int drawY = y;
        int start = textStart >= 0 ? textStart : 0;
        int end = textEnd >= 0 ? textEnd : text.length();
        for (int i = start; i < end; ++i) {
            int ch = text.charAt(i) & 0xFF;
            if (ch == 10) {
                drawX = x;
                if (spacing != -1) {
                    drawY += spacing + lineHeight;
                } else {
                    drawY += this.lineSpacing + lineHeight;
                }
            } else {
                int frame = this.charFrames[text.charAt(i) & 0xFF] & 0xFF;
                // Frame 0 draws only for a space; other unmapped characters are skipped.
                if (frame != 0 || text.charAt(i) == ' ') {
                    this.paintFrame(graphics, frame, drawX, drawY, 0, 0, 0);
                    drawX += this.getOffsetX(frame) - (frame == 0 ? 0 : 1);
                }
            }
        }
    }
}
