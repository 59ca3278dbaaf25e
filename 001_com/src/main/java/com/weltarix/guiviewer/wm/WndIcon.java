/*
 * Decodes an icon byte array into an image. The array is read as consecutive 4-byte ints that form
 * entries, each a width, a height and then width*height pixels. read_rgb_icon asks find_best_size
 * for the entry nearest 16x16, falls back to a 32x32 preference, and then paints that entry's
 * pixels. find_best_size first walks the whole array through find_largest_size, which validates
 * every entry on the way, and then walks it again to choose one. Any malformed entry makes the
 * whole search fail.
 */
package com.weltarix.guiviewer.wm;

import com.weltarix.guilib.util.BytesConverter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

public class WndIcon {
	public static final int IDEAL_WIDTH = 32;
	public static final int IDEAL_HEIGHT = 32;
	public static final int IDEAL_MINI_WIDTH = 16;
	public static final int IDEAL_MINI_HEIGHT = 16;

    public static Image read_rgb_icon(byte[] raw_rgb_array) {
    	int [] res = new int [3];
    	// The 32x32 preference is tried only when the 16x16 search returns false; null comes back
    	// when both fail, which includes an empty array.
    	if (
    			(!find_best_size(raw_rgb_array, new int [] {IDEAL_MINI_WIDTH, IDEAL_MINI_HEIGHT}, res))
    			&&
    			(!find_best_size(raw_rgb_array, new int [] {IDEAL_WIDTH, IDEAL_HEIGHT}, res))
    	) {
    		return null;
    	}
		int mWidth = res [0];
		int mHeight = res [1];
		int mOffset = res [2];

		BufferedImage mImage = new BufferedImage (mWidth, mHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics mGraphics = mImage.getGraphics ();
		for (int y = 0; y < mHeight; y ++) {
			for (int x = 0; x < mWidth; x ++) {
				// Each pixel is four bytes read as alpha, red, green, blue; for example pixel x=1,
				// y=2 of a 16-wide entry whose data starts at offset 8 begins at byte 8 +
				// (2*16+1)*4 = 140.
				int mPtr = mOffset + (y * mWidth + x) * 4;
				int mAlpha = (raw_rgb_array [mPtr + 0] & 0xFF) << 24;
				int mRed = (raw_rgb_array [mPtr + 1] & 0xFF) << 16;
				int mGreen = (raw_rgb_array [mPtr + 2] & 0xFF) << 8;
				int mBlue = (raw_rgb_array [mPtr + 3] & 0xFF);
				// Passing true to Color keeps the top byte as alpha instead of forcing the pixel
				// opaque.
				mGraphics.setColor (new Color (mAlpha | mRed | mGreen | mBlue, true));
				// Pixels are drawn one at a time as 1x1 rectangles into the ARGB image.
				mGraphics.fillRect (x, y, 1, 1);
			}
		}
		return mImage;
    }

    /* picks the icon whose average side best fits the preferred size
     * (a negative preferred width or height means the largest one)
     * if an icon is found, its size is returned, so does its data offset
     */
    static boolean find_best_size(byte[] raw_rgb_array, int [] prefSize, int [] res) {
    	int mPrefWidth = prefSize [0];
    	int mPrefHeight = prefSize [1];
    	// Zeroing res first means every false return leaves 0, 0, 0 behind.
    	res [0] = res [1] = res [2] = 0;

    	int mAnyWidth = 0, mAnyHeight = 0;
    	int mBestWidth = 0, mBestHeight = 0;
    	int mSize = 0, mPointer = 0;
    	int mIntsLeft = 0;
    	int mBestOffset = 0;

    	int [] largestSize = new int [2];
    	if (!find_largest_size(raw_rgb_array, largestSize)) {
    		return false;
    	}
    	int mMaxWidth = largestSize [0], mMaxHeight = largestSize [1];

    	// A negative preference takes the largest width or height, and these two maxima are found
    	// independently of each other.
    	if (mPrefWidth < 0) mPrefWidth = mMaxWidth;
    	if (mPrefHeight < 0) mPrefHeight = mMaxHeight;
    	// Counts are in 4-byte ints, so trailing bytes beyond a multiple of 4 are ignored;
    	// mPointer is an int index, shifted left by 2 to get a byte offset.
    	mIntsLeft = raw_rgb_array.length >> 2;
    	for ( ; mIntsLeft > 0; ) {
    		// Fewer than 3 ints left, or negative sizes, or an entry longer than what remains,
    		// fails the whole search, not just that entry.
    		if (mIntsLeft < 3) return false;
    		mAnyWidth = BytesConverter.bytes_2_int (raw_rgb_array, (mPointer + 0) << 2);
    		mAnyHeight = BytesConverter.bytes_2_int (raw_rgb_array, (mPointer + 1) << 2);
    		if (mAnyWidth < 0 || mAnyHeight < 0) return false;
    		// The product is checked as a long so a huge width*height cannot wrap around in int
    		// arithmetic and slip past the bound.
    		if ((long) mAnyWidth * mAnyHeight + 2 > mIntsLeft) return false;
    		mSize = mAnyWidth * mAnyHeight + 2;
    		if (mIntsLeft < mSize) return false;

    		boolean jPerfBest = false;
    		// An offset of 0 marks that nothing is chosen yet; real data offsets are at least 8,
    		// past the width and height ints.
    		if (mBestOffset == 0) {
    			jPerfBest = true;
    		} else {
    			// An entry replaces the choice when the old average side is below the preferred
    			// one and the new one reaches it or is bigger, or the old is above and the new is
    			// smaller but still at least the preferred. Example with preference 16 and entries
    			// 32x32, 16x16, 48x48: 32 is taken first, 16 replaces it as 16 >= 16 and 16 < 32,
    			// and 48 is rejected since the old 16 is neither below nor above 16.
    			int mOldAve = (mBestWidth + mBestHeight) / 2;
    			int mNewAve = (mAnyWidth + mAnyHeight) / 2;
    			int mPerfAve = (mPrefWidth + mPrefHeight) / 2;
    			if (mOldAve < mPerfAve && mNewAve >= mPerfAve) {
    				jPerfBest = true;
    			} else if (mOldAve < mPerfAve && mNewAve > mOldAve) {
    				jPerfBest = true;
    			} else if (mOldAve > mPerfAve && mNewAve >= mPerfAve && mNewAve < mOldAve) {
    				jPerfBest = true;
    			}
    		}
    		if (jPerfBest) {
    			mBestOffset = (mPointer + 2) << 2;
    			mBestWidth = mAnyWidth;
    			mBestHeight = mAnyHeight;
    		}

    		// The pointer jumps past the two size ints and the pixel ints to the next entry.
    		mSize = mAnyWidth * mAnyHeight + 2;
    		mIntsLeft -= mSize;
    		mPointer += mSize;
    	}
    	if (mBestOffset > 0) {
    		res [0] = mBestWidth;
    		res [1] = mBestHeight;
    		res [2] = mBestOffset;
    		return true;
    	}
    	return false;
    }
    
    /* find the largest size of the icons
     */
    static boolean find_largest_size(byte[] raw_rgb_array, int [] res) {
    	// Width and height maxima are taken separately, so entries 32x16 and 16x32 yield 32x32.
    	res [0] = 0;
    	res [1] = 0;
    	int mSize = 0, mPointer = 0;
    	int mIntsLeft = 0;

    	int mAnyWidth = 0, mAnyHeight = 0;
    	mIntsLeft = raw_rgb_array.length >> 2;
    	for ( ; mIntsLeft > 0; ) {
    		if (mIntsLeft < 3) return false;
    		mAnyWidth = BytesConverter.bytes_2_int (raw_rgb_array, (mPointer + 0) << 2);
    		mAnyHeight = BytesConverter.bytes_2_int (raw_rgb_array, (mPointer + 1) << 2);
    		if (mAnyWidth < 0 || mAnyHeight < 0) return false;
    		if ((long) mAnyWidth * mAnyHeight + 2 > mIntsLeft) return false;
    		mSize = mAnyWidth * mAnyHeight + 2;
    		if (mIntsLeft < mSize) return false;

    		res [0] = Math.max (mAnyWidth, res [0]);
    		res [1] = Math.max (mAnyHeight, res [1]);

    		mSize = mAnyWidth * mAnyHeight + 2;
    		mIntsLeft -= mSize;
    		mPointer += mSize;
    	}
    	// An empty array skips the loop and returns true with 0, 0.
    	return true;
    }
}
