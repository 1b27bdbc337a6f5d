/*
 * Computes shared font metrics and screen layout values once, when the interface is first
 * initialized; implementing classes then read them as plain constants. Fields initialize in
 * declaration order, so later values can build on earlier ones, and several positions combine font
 * sizes with GameCanvas.CANVAS_W and CANVAS_H.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Layout constants shared by implementers, computed once when the interface is first used.
 */
interface Metrics {
   /**
    * Face 0 and style 0 are the MIDP system face and plain style, and size 8 is SIZE_SMALL, so
    * every metric below follows the device's small system font.
    */
   Font font = Font.getFont(0, 0, 8);
   int lineHeight = font.getHeight();
   int cjkWidth = font.stringWidth("宽");
   int digitWidth = font.stringWidth("0");
   /**
    * initSpacing reads lineHeight, which is already set because it is declared above; placing this
    * field before lineHeight would make spacing 0.
    */
   int spacing = Spacing.initSpacing();
   /**
    * For a 12-pixel line height this is 12 * 2 + 10 = 34.
    */
   int padding = lineHeight * 2 + 10;
   int bottomY = GameCanvas.CANVAS_H - spacing;
   int[][] stagePositions = new int[][]{{30, 90}, {45, 127}, {60, 170}, {120, 152}, {145, 110}, {125, 75}, {100, 45}, {135, 15}};
   /**
    * With a cjkWidth of 12 this sits 12 * 3 - 7 = 29 pixels above the bottom of the canvas.
    */
   int marqueeY = GameCanvas.CANVAS_H - cjkWidth * 3 + 7;
   int marqueeWidth = GameCanvas.CANVAS_W - cjkWidth;
   int marqueeHeight = lineHeight;
   int footerY = GameCanvas.CANVAS_H - lineHeight;

   // A class holds it: the emulator's class rewriter cannot call a static interface method.
   final class Spacing {
      static int initSpacing() {
         // The local tables below are built but never read.
         int[] codes = new int[]{7, 0, 0, 5, 4, 3, 2, 5, 3, 1, 3, 2, 3, 4, 1, 0, 6, 3, 3, 2, 3, 3, 0, 0, 2, 2, 4, 4, 1, 3, 6, 5, 2, 5, 3, 3, 1, 3, 3, 3, 1, 7, 7, 6, 7, 7, 0, 1, 3, 3, 3, 3, 2, 2, 5, 2, 3, 1};
         long[] offsets = new long[]{0L, 82L, 9253L, 9707L, 10729L, 13128L, 15404L, 16718L, 17665L, 20155L, 22741L, 23838L, 23885L, 24013L, 24320L, 24415L, 24657L, 24817L, 24912L, 25109L, 27419L, 27586L, 27793L, 27992L, 32728L, 36293L, 36428L, 40597L, 41307L, 45009L, 47149L, 47804L, 47974L, 48128L, 48207L, 48435L, 49354L, 50851L, 57459L};
         int[] flags = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
         int[] darkColors = new int[]{5773338, 1590616, 1595467};
         int[] midColors = new int[]{10683920, 424355, 435070};
         int[] lightColors = new int[]{13595513, 7583439, 7589818};
         short[] xPositions = new short[]{150, 135, 150};
         short[] yPositions = new short[]{90, 110, 130};
         short[] widths = new short[]{26, 41, 26};
         short[] heights = new short[]{90, 110, 130};
         int[] startX = new int[]{109, 128, 113, 45, 72};
         int[] startY = new int[]{160, 130, 102, 155, 175};
         int[] endX = new int[]{130, 105, 155, 130, 130};
         int[] endY = new int[]{170, 170, 170, 145, 195};
         return 3 * lineHeight;
      }
   }
}
