/*
 * Holds one sprite resource that load parses from a flat byte buffer: per-image sizes and packed
 * pixels, frames made of positioned parts, animations made of cells that point at frames, and
 * palettes of ARGB colors. Drawing runs from a cell (drawCell) to a frame (drawFrame) to its parts
 * (drawPart); each part either recurses into another frame or draws one image with drawSprite.
 * Flip bits 1 and 2 are XORed in at every level. drawSprite decodes pixels on demand, either into
 * a per-palette images array or into a static ring cache shared by all sheets, which registerCache
 * sizes and initCache allocates. The same data also serves as a bitmap font for measureText and
 * drawText.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
* Handles loading / animating and drawing of bitmap data
* in a compressed sprite format
*/
final class SpriteSheet {

	/**
	 * Counts the images drawSprite builds; at 64, every built image is dropped and the count
	 * restarts.
	 */
	private static int imageLoadCount = 0;

	int imageCount;
	/**
	 * widths and heights have one entry per image; partCount has one entry per frame.
	 */
	byte widths[], heights[], partCount[];
	/**
	 * Index of a frame's first part, counted in 4-byte partData records.
	 */
	short frameStartIndex[];
	/**
	 * frameBounds has four bytes per frame: signed left and top, then unsigned width and height.
	 * partData has four bytes per part: id, x, y and flags.
	 */
	byte frameBounds[], partData[], cellCounts[];
	short cellStart[];
	/**
	 * Five bytes per cell: frame low byte, a byte read by getCellDuration, dx, dy, and flags whose top
	 * two bits are frame id bits 8-9.
	 */
	byte cellData[];
	int palettes[][];
	int paletteCount;
	private int currentPalette;
	boolean alphaPresent;
	short format;
	/**
	 * Set by load: the low bitsPerPixel bits of each packed byte are a palette index, and the bits
	 * above are a run length.
	 */
	int pixelIndexMask, bitsPerPixel;
	byte pixelBuffer[];
	int pixelOffsets[];
	Image images[][];
	static int lastTextX;
	static int textWidth, textHeight;
	byte charMap[];
	public int lineHeight = 0 ;
	/**
	 * -1 means from the start; otherwise it is the first character measured and drawn.
	 */
	static int textStartIndex = -1;
	static int textEndIndex = -1;
	byte buildMask[];

	/**
	 * Maps currentPalette to the palette used when decoding into the shared cache.
	 */
	public static int[] sidePalettes = new int[2] ;

	/**
	 * Total shared-cache slots reserved by registerCache across all sheets.
	 */
	static int cacheSize;
	/**
	 * This sheet's first slot in cachedImages.
	 */
	int cacheOffset;
	boolean cacheEnabled;
	static Image cachedImages[];
	/**
	 * Ring of 20 cache indices, where -1 means empty; cacheQueuePos is the next entry to evict.
	 */
	static short cacheQueue[];
	static int cacheQueuePos;

	/**
	* Free memory by nulling data arrays
	*/
	final void release() {
		// After this, decodeRaw returns null, but images that are already built can still be
		// drawn.
		pixelBuffer = null;
		pixelOffsets = null;
		System.gc();
	}

	final int getCellDuration(int animId, int cellIndex) {
		return cellData[(cellStart[animId] + cellIndex) * 5 + 1] & 255;
	}

	final int getCellCount(int animId) {
		return cellCounts[animId] & 255;
	}

	final int getPartCount(int frameId) {
		return partCount[frameId] & 255;
	}

	final int getFrameWidth(int frameId) {
		// Byte 2 of the frame's bounds record, which computeFrameBounds reads as its width; drawText
		// uses it as a character advance.
		return frameBounds[frameId * 4 + 2] & 255;
	}

	final int getFrameHeight(int frameId) {
		return frameBounds[frameId * 4 + 3] & 255;
	}

	final int getPartWidth(int frameId, int partIndex) {
		// Addition binds tighter than <<, so this is (frameStartIndex + partIndex) * 4. The result
		// is the width of the first byte's image.
		int index = frameStartIndex[frameId] + partIndex << 2;
		int module = partData[index] & 255;
		return widths[module] & 255;
	}

	final int getCellFrame(int animId, int cellIndex) {
		int cell = (cellStart[animId] + cellIndex) * 5;
		// The frame id is 10 bits: byte 0 = 5 and byte 4 = 0x40 give (64 << 2) + 5 = 261.
		return (cellData[cell] & 255 | (cellData[cell + 4] & 192) << 2);
	}

	final void getFrameBounds(int[] bounds, int animId, int cellIndex, int anchorX, int anchorY, int flags, int baseX, int baseY) {
		int cell = (cellStart[animId] + cellIndex) * 5;
		int frameId = cellData[cell] & 255 | (cellData[cell + 4] & 192) << 2;

		// Flag 32 applies the cell's own offset; flags 1 and 2 flip its sign horizontally and
		// vertically.
		if((flags & 32) != 0) {
			if((flags & 1) != 0) {
				baseX += cellData[cell + 2];
			} else {
				baseX -= cellData[cell + 2];
			}

			if((flags & 2) != 0) {
				baseY += cellData[cell + 3];
			} else {
				baseY -= cellData[cell + 3];
			}
		}

		// & binds tighter than ^, so the cell's low four flag bits toggle the caller's flip bits.
		computeFrameBounds(bounds, frameId, anchorX, anchorY, flags ^ cellData[cell + 4] & 15, baseX, baseY);
	}

	/**
	 * Writes left, top, right and bottom in 8.8 fixed point. Unflipped with left -4, width 10 and
	 * baseX 0: x = 4, so output[0] = anchorX - 1024 and output[2] = output[0] + 2560.
	 */
	final void computeFrameBounds(int[] output, int frameId, int anchorX, int anchorY, int flags, int baseX, int baseY) {
		int index = frameId << 2;
		byte left = frameBounds[index++];
		byte top = frameBounds[index++];
		int width = frameBounds[index++] & 255;
		int height = frameBounds[index] & 255;

		int x;
		if((flags & 1) != 0) {
			// A flipped box is mirrored around the origin, so its far edge becomes the start.
			x = baseX + (left + width);
		} else {
			x = baseX - left;
		}

		int y;
		if((flags & 2) != 0) {
			y = baseY + (top + height);
		} else {
			y = baseY - top;
		}

		output[0] = anchorX - (x << 8);
		output[1] = anchorY - (y << 8);
		output[2] = output[0] + (width << 8);
		output[3] = output[1] + (height << 8);
	}

	final void drawCell(Graphics graphics, int animId, int cellIndex, int anchorX, int anchorY, int flags, int baseX, int baseY) {
		int cell = (cellStart[animId] + cellIndex) * 5;
		int frameId = cellData[cell] & 255 | (cellData[cell + 4] & 192) << 2;
		int offsetX;
		if((flags & 1) != 0) {
			offsetX = baseX + cellData[cell + 2];
		} else {
			offsetX = baseX - cellData[cell + 2];
		}

		int offsetY;
		if((flags & 2) != 0) {
			offsetY = baseY + cellData[cell + 3];
		} else {
			offsetY = baseY - cellData[cell + 3];
		}

		// The cell offset moves the anchor and is also passed on as the base position.
		drawFrame(graphics, frameId, anchorX - offsetX, anchorY - offsetY, flags ^ cellData[cell + 4] & 15, offsetX, offsetY);
	}

	final void drawFrame(Graphics graphics, int frameId, int anchorX, int anchorY, int flags, int baseX, int baseY) {
		int parts = (partCount[frameId] & 255);

		for(int part = 0; part < parts; ++part) {
			drawPart(graphics, frameId, part, anchorX, anchorY, flags, baseX, baseY);
		}

	}

	final void drawPart(Graphics graphics, int frameId, int partIndex, int anchorX, int anchorY, int flags, int baseX, int baseY) {
		int index = frameStartIndex[frameId] + partIndex << 2;
		int partFlags = partData[index + 3] & 255;
		// The part's flag byte supplies id bits 8-9, the same way cells do.
		int module = partData[index] & 255 | (partFlags & 192) << 2;
		int x;
		int y;
		if((flags & 1) != 0) {
			// A flipped parent mirrors the part's offset.
			x = anchorX - (partData[index + 1]);
		} else {
			x = anchorX + (partData[index + 1]);
		}

		if((flags & 2) != 0) {
			y = anchorY - (partData[index + 2]);
		} else {
			y = anchorY + (partData[index + 2]);
		}

		// Flag 16 marks a nested frame, which is drawn recursively with the combined flips;
		// otherwise the part is a single image.
		if((partFlags & 16) != 0) {
			drawFrame(graphics, module, x, y, flags ^ partFlags & 15, baseX, baseY);
		} else {
			if((flags & 1) != 0) {
				// When flipped, the offset marks the image's far edge, so its size is subtracted
				// to get the left or top edge.
				x -= (widths[module] & 255);
			}

			if((flags & 2) != 0) {
				y -= (heights[module] & 255);
			}

			// Coordinates are scaled in 8.8 fixed point: x 40 at scale 128 draws at 20.
			drawSprite(graphics, module, x * GameCanvas.scale >> 8, y * GameCanvas.scale >> 8, flags ^ partFlags & 15);
		}

	}

	/**
	* Unpacks 4-bit palette indices of an image and samples them at the given scale (256 = 1:1)
	*/
	public final int[] decodeImage(int imageId, int scale) {
		int width = widths[imageId] & 255;
		int height = heights[imageId] & 255;
		int offset = pixelOffsets[imageId];
		int pixelTotal = width * height;
		int scaledWidth = width * scale >> 8;
		int[] pixels = new int[pixelTotal * scale >> 8];
		int[] palette = palettes[currentPalette];
		// px starts at -1 because it is advanced before every write, so the first pixel lands at
		// (0, 0).
		int px = -1;
		int py = 0;

		for(int idx = 0; idx < pixelTotal; idx += 2) {
			++px;
			if(px == width) {
				px = 0;
				++py;
			}

			// The high nibble is the first pixel of each byte and the low nibble the second;
			// scaledWidth is the row stride.
			pixels[(px * scale >> 8) + scaledWidth * (py * scale >> 8)] = palette[pixelBuffer[offset] >> 4 & 15];

			++px;
			if(px == width) {
				px = 0;
				++py;
			}

			pixels[(px * scale >> 8) + scaledWidth * (py * scale >> 8)] = palette[pixelBuffer[offset] & 15];
			++offset;
		}

		return pixels;
	}

	final void setPalette(int index) {
		currentPalette = index;
	}

	final void measureText(String text, int lineSpacing) {
		textWidth = 0 ;
		// Height starts as one line, measured by image 0.
		textHeight = heights[ 0 ] & 255 ;
		int lineWidth = 0 ;
		int startIndex = textStartIndex >= 0 ? textStartIndex : 0 ;
		int endIndex = textEndIndex >= 0 ? textEndIndex : text.length();
		for ( int idx = startIndex ; idx < endIndex ; idx++ ) {
			int ch = text.charAt( idx ) & 255 ;
			int frame;
			// Codes above 32 go through charMap to a frame. Space, newline, 1 and 2 are handled
			// here, and other low codes add nothing.
			if ( ch > 32 ) {
				frame = charMap[ ch ] & 255 ;
			}
			else {
				if ( ch == 32 ) {
					// partData[1], the first part record's x, is added after every character as
					// letter spacing.
					lineWidth += ( widths[ 0 ] & 255 ) + partData[ 1 ];
					continue;
				}
				if ( ch == 10 ) {
					if ( lineWidth > textWidth ) {
						textWidth = lineWidth;
					}
					lineWidth = 0 ;
					// A lineSpacing of -1 falls back to the lineHeight field.
					if ( lineSpacing != -1 ) {
						textHeight += lineSpacing + ( heights[ 0 ] & 255 );
						continue;
					}
					textHeight += lineHeight + ( heights[ 0 ] & 255 );
					continue;
				}
				if ( ch == 1 ) {
					// Byte 1 skips itself and the next character, and neither adds width.
					idx++;
					continue;
				}
				if ( ch != 2 ) {
					continue;
				}
				// Byte 2 uses the next character as a raw frame id instead of looking it up in
				// charMap.
				idx++;
				frame = text.charAt( idx ) & 255 ;
			}
			int module = partData[ frameStartIndex[ frame ] << 2 ] & 255 ;
			// The advance is the first part's image width, minus 1, minus that part's x, plus
			// spacing: width 6, x 0 and spacing 1 give 6.
			lineWidth += ( widths[ module ] & 255 ) - 1 - partData[ ( frameStartIndex[ frame ] << 2 ) + 1 ] + partData[ 1 ] ;
		}

		if ( lineWidth > textWidth ) {
			textWidth = lineWidth;
		}
		if ( textWidth > 0 ) {
			// Removes the spacing added after the last character.
			textWidth -= partData[ 1 ] ;
		}
		if ( text.length() == 1 ) {
			textWidth++;
		}
	}

	final void drawText(Graphics graphics, String text, int x, int y, int anchor, int lineSpacing) {
		// Line advance uses frame 32's bounds height, while measureText uses image 0's height.
		int charHeight = getFrameHeight ( 32 ) ;
		// 0x2b: horizontal centre, vertical centre, right or bottom alignment
		if ( ( anchor & 0x2b ) != 0 ) {
			// Measuring is needed only for centre, right or bottom alignment.
			measureText(text, lineSpacing);
			if((anchor & 8) != 0) {
				x -= textWidth;
			}
			else if((anchor & 1) != 0) {
				x -= textWidth >> 1;
			}

			if ( ( anchor & 0x20 ) != 0 ) {
				y -= textHeight;
			}
			else if( ( anchor & 2 ) != 0 ) {
				y -= textHeight >> 1;
			}
		}

		// Records the aligned left edge.
		lastTextX = x;
		int cx = x;
		int cy = y;
		int startIndex = textStartIndex >= 0 ? textStartIndex : 0 ;
		int textStop = textEndIndex >= 0 ? textEndIndex : text.length();
		for ( int idx = startIndex ; idx < textStop ; idx++ ) {
			int ch = text.charAt( idx ) & 255 ;
			if ( ch == 10 ) {
				cx = x;
				if ( lineSpacing != -1 ) {
					cy += lineSpacing + charHeight;
				}
				else {
					cy += lineHeight + charHeight;
				}
			}
			else {
				// Unlike measureText, every non-newline byte here goes through charMap and is
				// drawn.
				int frame = charMap[ text.charAt( idx ) &  255 ] & 255 ;
				drawFrame( graphics, frame, cx, cy, 0, 0, 0 );
				// Frames below 59 advance by their bounds width and later frames by their first
				// part's image width; only frame 0 skips the one-pixel overlap.
				if ( frame < 59 ) {
					cx += getFrameWidth ( frame ) -
					( frame == 0 ? 0 : 1 );
				}
				else {
					cx += getPartWidth ( frame, 0 ) -
					( frame == 0 ? 0 : 1 );
				}
			}
		}

	}

	/**
 	* Loads sprite data from a flat array into its internal structures
 	*/
	final void load(byte buffer[], int pos) {
		try{
			System.gc();
			// skip the header
			pos++;
			pos++;
			pos++;
			pos++;
			pos++;
			pos++;
			// Counts are 16-bit little-endian: bytes 0x2C 0x01 give 300.
			imageCount = (buffer[pos++] & 255) + ((buffer[pos++] & 255) << 8);

			if (imageCount > 0) {
				widths = new byte[imageCount];
				heights = new byte[imageCount];
				for(int idx = 0; idx < imageCount; ++idx) {
					widths[idx] = buffer[pos++];
					heights[idx] = buffer[pos++];
				}
			}

			int partNum = (buffer[pos++] & 255) + ((buffer[pos++] & 255) << 8);

			if(partNum > 0) {
				partData = new byte[(partNum << 2)];
				System.arraycopy(buffer, pos, partData, 0, partData.length);
				pos += partData.length;
			}

			int frameNum = (buffer[pos++] & 255) + ((buffer[pos++] & 255) << 8);
			if(frameNum > 0) {
				partCount = new byte[frameNum];
				frameStartIndex = new short[frameNum];
				for(int idx = 0; idx < frameNum; ++idx) {
					partCount[idx] = buffer[pos++];
					// Skips the byte after each part count.
					++pos;
					frameStartIndex[idx] = (short) ((buffer[pos++] & 255) + ((buffer[pos++] & 255) << 8));
				}

				int boundsSize = frameNum << 2; // * 4
				frameBounds = new byte[boundsSize];
				for(int idx = 0; idx < boundsSize; ++idx) {
					frameBounds[idx] = buffer[pos++];
				}
			}

			int cellNum = (buffer[pos++] & 255) + ((buffer[pos++] & 255) << 8);
			if(cellNum > 0) {
				cellData = new byte[(cellNum * 5)];
				System.arraycopy(buffer, pos, cellData, 0, cellData.length);
				pos += cellData.length;
			}


			int animNum = (buffer[pos++] & 255) + ((buffer[pos++] & 255) << 8);
			if(animNum > 0) {
				cellCounts = new byte[animNum];
				cellStart = new short[animNum];
				for(int idx = 0; idx < animNum; ++idx) {
					cellCounts[idx] = buffer[pos++];
					++pos;
					cellStart[idx] = (short) ((buffer[pos++] & 255) + ((buffer[pos++] & 255) << 8));
				}
			}

			if ( imageCount <= 0 ) {
				System.gc();
			}
			else {
				short paletteFormat = (short) ((buffer[pos++] & 255) + ((buffer[pos++] & 255) << 8));
				paletteCount = (buffer[pos++] & 255);
				int colorCount = (buffer[pos++] & 255);
				palettes = new int[paletteCount][];
				for(int pal = 0; pal < paletteCount; ++pal) {
					palettes[pal] = new int[colorCount];
					// Only this palette format is decoded; with any other format, every color
					// stays 0.
					if(paletteFormat == 21781) {
						for(int col = 0; col < colorCount; ++col) {
							int color = (buffer[pos++] & 255) + ((buffer[pos++] & 255) << 8);
							int alpha = -16777216;
							if((color & 0x8000) != 32768) {
								alpha = 0;
								alphaPresent = true;
							}

							// The 5-bit channels at bits 10-14, 5-9 and 0-4 move to the top of the
							// red, green and blue bytes: 0xFFFF becomes 0xFFF8F8F8. Clearing bit
							// 15 makes the color fully transparent.
							palettes[pal][col] = alpha | (color & 0x7c00) << 9 | (color & 0x3e0) << 6 | (color & 0x1f) << 3;
						}
					}
				}

				if(GameCanvas.resourcePath == "/4") {
					// TableData receives the same color arrays by reference, not copies.
					Unit.basePalettes = new int[paletteCount][];
					for(int pal = 0; pal < palettes.length; ++pal) {
						Unit.basePalettes[pal] = palettes[pal];
					}
				}

				format = (short) ((buffer[pos++] & 255) + ((buffer[pos++] & 255) << 8));
				// Finds the fewest bits that cover colorCount - 1: for 16 colors, 15 shifts out in
				// 4 steps, giving bitsPerPixel 4 and mask 15.
				if(format == 25840) {
					int remaining = colorCount - 1;
					pixelIndexMask = 1;
					bitsPerPixel = 0;

					// Calculate bits per palette index
					while(remaining != 0) {
						remaining >>= 1;
						pixelIndexMask <<= 1;
						bitsPerPixel++;
					}

					pixelIndexMask -= 1;
				}
		
				if(imageCount > 0) {
					pixelOffsets = new int[imageCount];
					int totalSize = 0;
					// The first pass only reads the size prefixes to total the bytes and record
					// each image's start, so one buffer can be allocated before the second pass
					// copies.
					int scanPos = pos;

					for(int image = 0; image < imageCount; ++image) {
						short size = (short) ((buffer[scanPos++] & 255) + ((buffer[scanPos++] & 255) << 8));
						pixelOffsets[image] = totalSize;
						scanPos += size;
						totalSize += size;
					}
		
					pixelBuffer = new byte[totalSize];
					for(int image = 0; image < imageCount; ++image) {
						short size = (short) ((buffer[pos++] & 255) + ((buffer[pos++] & 255) << 8));
						System.arraycopy(buffer, pos, pixelBuffer, pixelOffsets[image], size);
						pos += size;
					}

				}
		
				System.gc();
				if(pos < buffer.length) {
					// An optional tail of a length byte and then a bitmask with one bit per image;
					// buildImages builds only the images whose bit is set.
					buildMask = new byte[buffer[pos++] & 255];
					System.arraycopy(buffer, pos, buildMask, 0, buildMask.length);
				}
			}
		}catch(Exception e){

		}
	}

	public final void buildImages(int palette, int firstImage, int lastImage, int sourcePalette) {
		if(imageCount != 0) {
			// A lastImage of -1 means through the last image.
			if(lastImage == -1) {
				lastImage = imageCount - 1;
			}

			if(images == null) {
				images = new Image[paletteCount][];
			}

			if(images[palette] == null) {
				images[palette] = new Image[imageCount];
			}

			// A non-negative sourcePalette shares that palette's Image objects instead of
			// decoding.
			if(sourcePalette >= 0) {
				for(int image = firstImage; image <= lastImage; ++image) {
					images[palette][image] = images[sourcePalette][image];
				}
			} else {
				int savedPalette = currentPalette;
				// decodeFrame reads currentPalette, so it is switched for the loop and restored
				// afterwards.
				currentPalette = palette;
				System.gc();

				for(int image = firstImage; image <= lastImage; ++image) {
					// Image 10 checks bit 2 of buildMask[1].
					if(buildMask == null || (buildMask[image / 8] & 1 << image % 8) != 0) {
						int width = widths[image] & 255;
						int height = heights[image] &  255;
						int[] pixels;
						if(width > 0 && height > 0 && (pixels = decodeFrame(image, 0)) != null) {
							int pixelTotal = width * height;
							boolean hasAlpha = false;

							for(int idx = 0; idx < pixelTotal; ++idx) {
								// Any alpha byte other than 0xFF makes the image be created with
								// alpha processing.
								if((pixels[idx] & -16777216) != -16777216) {
									hasAlpha = true;
									break;
								}
							}

							images[palette][image] = Image.createRGBImage(pixels, width, height, hasAlpha);
						}
					}
				}

				System.gc();
				currentPalette = savedPalette;
			}

			System.gc();
		}
	}

	final void freeImages(int paletteIndex) {
		if(imageCount != 0) {
			if(images != null && images[paletteIndex] != null) {
				for(int image = 0; image < imageCount; ++image) {
					images[paletteIndex][image] = null;
				}

				images[paletteIndex] = null;
				System.gc();
			}
		}

	}

	final int[] decodeFrame(int imageId, int flags) {
		return decodeRaw(imageId, flags, palettes[currentPalette]);
	}

	/**
 	* Decompresses a run-length encoded frame into ARGB pixels using the given palette;
 	* bit 0 of flags fills each row from right to left
 	*/
	final int[] decodeRaw(int imageId, int flags, int[] palette) {
		if(pixelBuffer != null && pixelOffsets != null) {
			int width = widths[imageId] &  255;
			int height = heights[imageId] &  255;
			int[] pixels = new int[width * height + 7];
			int[] colors = palette;
			if(palette == null) {
				return null;
			} else {
				byte[] source = pixelBuffer;
				int offset = pixelOffsets[imageId];
				int pos = 0;
				int remaining = width * height;
				// Under this format each byte writes its color run + 1 times: with 4 bits, 0x35
				// writes color 5 four times. Under any other format the array is returned
				// unfilled.
				if(format == 25840) {
					if((flags & 1) == 0) {
						while(pos < remaining) {
							int packed = source[offset++] & 255;
							int color = colors[packed & pixelIndexMask];
							int run = packed >> bitsPerPixel;

							while(run-- >= 0) {
								pixels[pos++] = color;
							}
						}
					} else {
						// The mirrored fill writes each row from its right end; when column
						// reaches 0, the row base moves down by width.
						int column = width;
						while(remaining > 0) {
							int packed = source[offset++] & 255;
							int color = colors[packed & pixelIndexMask];
							int run = packed >> bitsPerPixel;
							remaining -= run + 1;

							while(run-- >= 0) {
								--column;
								pixels[pos + column] = color;
								if(column <= 0) {
									column = width;
									pos += width;
								}
							}
						}
					}
				}

				return pixels;
			}
		} else {
			return null;
		}
	}

	public final void drawSprite(Graphics g, int imageId, int x, int y, int flags) {
		int width = widths[imageId] &  255;
		int height = heights[imageId] &  255;
		if(width > 0 && height > 0) {
			Image image = null;
			if(images != null && images[currentPalette] != null) {
				image = images[currentPalette][imageId];
				// In scaled mode the stored image is discarded, so it is decoded again at the
				// current GameCanvas.scale.
				if(GameCanvas.scaledDrawing) {
					images[currentPalette][imageId] = null;
					image = null;
					System.gc();
				}
			}

			if(image == null) {
				// The slot is imageId + cacheOffset + currentPalette * imageCount;
				// registerCache reserved 2 * imageCount slots, enough for palettes 0 and 1.
				if(cacheEnabled && cacheQueue != null) {
					int cacheIndex = imageId + cacheOffset + currentPalette * imageCount;
					if(cachedImages[cacheIndex] == null) {
						// The ring evicts the entry at cacheQueuePos, so at most 20 images stay
						// cached across all sheets.
						short evicted = cacheQueue[cacheQueuePos];
						if(evicted >= 0) {
							cachedImages[evicted] = null;
						}

						cacheQueue[cacheQueuePos] = (short) cacheIndex;
						cacheQueuePos = (cacheQueuePos + 1) % 20;
						// The image is decoded with the palette that sidePalettes maps to but stored in
						// the current palette's slot.
						cachedImages[cacheIndex] = Image.createRGBImage(decodeRaw(imageId, 0, palettes[sidePalettes[currentPalette]]), width, height, true);
					}

					// Flag 1 maps to Sprite.TRANS_MIRROR (2) and flag 2 to TRANS_MIRROR_ROT180 (1,
					// a vertical flip); together they give TRANS_ROT180 (3). Anchor 20 is TOP |
					// LEFT.
					int transform = 0;
					if((flags & 1) != 0) {
						transform = 2;
					}

					if((flags & 2) != 0) {
						transform |= 1;
					}

					if(flags == 0) {
						g.drawImage(cachedImages[cacheIndex], x, y, 20);
					} else {
						g.drawRegion(cachedImages[cacheIndex], 0, 0, width, height, transform, x, y, 20);
					}

					return;
				}

				int[] pixels;
				if(GameCanvas.scaledDrawing) {
					pixels = decodeImage(imageId, GameCanvas.scale);
					// decodeImage packs the rows at the scaled width and height.
					width = width * GameCanvas.scale >> 8;
					height = height * GameCanvas.scale >> 8;
				} else {
					pixels = decodeFrame(imageId, 0);
				}

				if(pixels == null) {
					return;
				}

				// This fallback builds an Image into images; alphaPresent comes from load's
				// palette parse.
				image = Image.createRGBImage(pixels, width, height, alphaPresent);
				if(images == null) {
					images = new Image[paletteCount][];
				}

				if(images[currentPalette] == null) {
					images[currentPalette] = new Image[imageCount];
				}

				images[currentPalette][imageId] = image;
				++imageLoadCount;
				// Every 64th built image drops all built images for every palette.
				if(imageLoadCount == 64 && images != null) {
					for(int pal = 0; pal < images.length; ++pal) {
						freeImages(pal);
					}

					imageLoadCount = 0;
					images = null;
				}

				width = image.getWidth();
				height = image.getHeight();
			}

			if((flags & 1) != 0) {
				if((flags & 2) != 0) {
					g.drawRegion(image, 0, 0, width, height, 3, x, y, 0);
				} else {
					g.drawRegion(image, 0, 0, width, height, 2, x, y, 0);
				}
			} else if((flags & 2) != 0) {
				g.drawRegion(image, 0, 0, width, height, 1, x, y, 0);
			} else {
				g.drawRegion(image, 0, 0, width, height, 0, x, y, 0);
			}

		}
	}

	/**
	 * Call this on each sheet before initCache. It reserves 2 * imageCount slots once per sheet: a
	 * 10-image sheet gets offset 0 and the total becomes 20; a 5-image sheet after it gets offset
	 * 20 and the total becomes 30.
	 */
	public final void registerCache() {
		if(!cacheEnabled) {
			cacheOffset += cacheSize;
			cacheSize += 2 * imageCount;
		}

		cacheEnabled = true;
	}

	/**
	 * The image table of a sheet whose every palette is built; null until loadAll runs.
	 */
	Object loadedImages;

	/**
	 * Builds the images of every palette not built yet and keeps the table in loadedImages.
	 */
	public final void loadAll() {
		for(int pal = 0; pal < paletteCount; ++pal) {
			if(images == null || images[pal] == null) {
				buildImages(pal, 0, -1, -1);
			}
		}

		loadedImages = images;
	}

	/**
	 * Reserves this sheet's slots in the shared cache.
	 */
	public final void prepare() {
		registerCache();
	}

	/**
	 * Allocates the shared cache once every sheet has reserved its slots.
	 */
	public final void finish() {
		initCache();
	}

	public final void initCache() {
		cacheEnabled = true;
		// Needs cacheSize to be final, so allocate only after every registerCache call.
		cachedImages = new Image[cacheSize];
		cacheQueue = new short[20];

		for(int idx = 0; idx < 20; ++idx) {
			cacheQueue[idx] = -1;
		}

	}

	public static final void clearCache() {
		if(cacheQueue != null) {
			for(int idx = 0; idx < 20; ++idx) {
				cacheQueue[idx] = 0;
				cacheQueuePos = 0;
			}
		}

		// With cacheQueue null, drawSprite skips the cache and falls back to per-sheet images.
		cacheQueue = null;
		cachedImages = null;
	}

}
