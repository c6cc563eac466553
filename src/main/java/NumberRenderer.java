/*
 * Draws non-negative integers from a strip image of ten equal digit cells, clipping to one cell
 * per digit and shifting the strip so the wanted digit shows. drawNumber splits the value into a
 * seven-digit buffer, trims leading zeros down to minDigits, applies Graphics anchor flags, then
 * draws or only measures. A failed image load is caught, leaving the image null.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class NumberRenderer {
   public int height;
   private int digitWidth;
   private Image image;
   /**
    * Reused for every call, most significant digit first; only the lowest seven digits of a value
    * are kept.
    */
   private byte[] digits = new byte[7];

   public NumberRenderer(String path) {
      try {
         this.image = Image.createImage(path);
         this.digitWidth = this.image.getWidth() / 10;
         this.height = this.image.getHeight();
      } catch (IOException e) {
      }
   }

   /**
    * 42 fills the buffer as 0000042 with startIndex 5; minDigits 3 moves startIndex to 4 and draws
    * 042. Returns the width in pixels, whether drawn or only measured.
    */
   public int drawNumber(int number, int x, int y, Graphics g, int align, boolean draw, int minDigits) {
      byte[] digitBuffer = this.digits;

      for(int i = digitBuffer.length - 1; i >= 0; --i) {
         digitBuffer[i] = (byte)(number % 10);
         number /= 10;
      }

      int startIndex = 0;

      for(int i = 0; i < digitBuffer.length && digitBuffer[i] == 0; ++i) {
         ++startIndex;
      }

      // number now holds what is left after seven divisions, so for any value below 10,000,000 a
      // minDigits of 0 becomes 1, which makes 0 draw as one digit.
      if(number == 0 && minDigits == 0) {
         minDigits = 1;
      }

      int digitCount;
      if(minDigits > 0 && digitBuffer.length - startIndex < minDigits) {
         startIndex = digitBuffer.length - minDigits;
      }

      digitCount = digitBuffer.length - startIndex;
      if(digitCount < minDigits) {
         digitCount = minDigits;
      }

      startIndex = digitBuffer.length - digitCount;
      // BASELINE and BOTTOM both treat y as the bottom edge; RIGHT and HCENTER move x left by the
      // full or half width.
      if((align & Graphics.BASELINE) == Graphics.BASELINE || (align & Graphics.BOTTOM) == Graphics.BOTTOM) {
         y -= this.height;
      }

      if((align & Graphics.RIGHT) == Graphics.RIGHT) {
         x -= this.measureDigits(digitBuffer, startIndex, digitCount);
      }

      if((align & Graphics.HCENTER) == Graphics.HCENTER) {
         x -= this.measureDigits(digitBuffer, startIndex, digitCount) / 2;
      }

      if((align & Graphics.VCENTER) == Graphics.VCENTER) {
         y -= this.height / 2;
      }

      return draw?this.drawDigits(digitBuffer, startIndex, digitCount, x, y, g):this.measureDigits(digitBuffer, startIndex, digitCount);
   }

   public int drawNumberDefault(int number, int x, int y, Graphics g, int align, boolean draw) {
      return this.drawNumber(number, x, y, g, align, draw, 0);
   }

   public int drawNumberCentered(int number, int x, int y, Graphics g, int align) {
      return this.drawNumberDefault(number, x, y, g, align, true);
   }

   private int drawDigits(byte[] digits, int startIndex, int count, int x, int y, Graphics g) {
      int i = startIndex + count;
      // Each drawDigit narrows the clip, so the caller's clip is saved here and restored after the
      // loop.
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();
      int width = 0;

      for(int index = startIndex; index < i; ++index) {
         int advance = this.drawDigit(digits[index], x, y, g);
         x += advance;
         width += advance;
      }

      g.setClip(clipX, clipY, clipW, clipH);
      return width;
   }

   private int measureDigits(byte[] digits, int startIndex, int count) {
      int width = 0;

      for(int index = startIndex; index < startIndex + count; ++index) {
         width += this.digitWidth;
      }

      return width;
   }

   private int drawDigit(byte digit, int x, int y, Graphics g) {
      // the digit strip holds 0-9 side by side; clip to one cell and shift the strip
      g.setClip(x, y, this.digitWidth, this.height);
      g.drawImage(this.image, x - this.digitWidth * digit, y, Graphics.LEFT | Graphics.TOP);
      return this.digitWidth;
   }
}
