/*
 * Three style enums for sketches, for line width, line type and point size, each carrying an
 * integer id. Each enum maps integers back to its constants, using a default for unknown values,
 * and gives a fixed English display name. The line type also converts to and from
 * SimpleLineSymbol.STYLE. SketchConfiguration stores these enums and copies their ids straight
 * into symbol widths and sizes, so an id is the actual width or size value used on the map.
 */
package com.briritia.neotreksgrid.tsmarkups;

import com.esri.core.symbol.SimpleLineSymbol;

public class MarkupsConstants  {

    public static enum TSSketchLineWidth {

        Thinnest(1),
        Thin(2),
        NormalWidth(3),
        Thick(4),
        Thicker(5),
        Thickest(6);

        /**
         * The id doubles as the width value: getWidth returns it, and SketchConfiguration sets it
         * on line symbols and, for points, as a first marker size.
         */
        int id;
        TSSketchLineWidth(int id) {
            this.id = id;
        }

        /**
         * Only 1 to 6 match. Anything else gives NormalWidth: a width of 2.9 truncated by the
         * caller to 2 gives Thin, while 0 or 7 give NormalWidth.
         */
        public static TSSketchLineWidth fromValue(int type) {
            TSSketchLineWidth lineWidth;

            switch (type) {
                case 1: lineWidth = TSSketchLineWidth.Thinnest; break;
                case 2: lineWidth = TSSketchLineWidth.Thin; break;
                case 3: lineWidth = TSSketchLineWidth.NormalWidth; break;
                case 4: lineWidth = TSSketchLineWidth.Thick; break;
                case 5: lineWidth = TSSketchLineWidth.Thicker; break;
                case 6: lineWidth = TSSketchLineWidth.Thickest; break;
                default: lineWidth = TSSketchLineWidth.NormalWidth; break;
            }

            return lineWidth;
        }

        public int getWidth() {
            return id;
        }

        /**
         * Every constant's id, 1 to 6, has a case, so the initial value matters only if a new
         * width is added without a case here.
         */
        public String getName() {
            String name = "Normal Width";

            switch (id) {
                case 1: name = "Thinnest"; break;
                case 2: name = "Thin"; break;
                case 3: name = "Normal Width"; break;
                case 4: name = "Thick"; break;
                case 5: name = "Thicker"; break;
                case 6: name = "Thickest"; break;
            }

            return name;
        }
    }

    public static enum TSSketchLineType {

        Solid(1),
        Dotted(2),
        Dashed(3);

        int id;
        TSSketchLineType(int id) {
            this.id = id;
        }


        /**
         * Unknown ids such as 0 or 4 fall back to Solid.
         */
        public static TSSketchLineType fromValue(int type) {
            TSSketchLineType lineType;

            switch (type) {
                case 1: lineType = TSSketchLineType.Solid; break;
                case 2: lineType = TSSketchLineType.Dotted; break;
                case 3: lineType = TSSketchLineType.Dashed; break;
                default: lineType = TSSketchLineType.Solid; break;
            }

            return lineType;
        }

        /**
         * Only DASH, DOT and SOLID have matches; any other style, such as DASHDOTDOT, reads back
         * as Solid, and toType then gives SOLID, so that style is not kept. A null style throws
         * NullPointerException at the switch.
         */
        public static TSSketchLineType fromValue(SimpleLineSymbol.STYLE style) {
            TSSketchLineType lineType;

            switch (style) {
                case DASH: lineType = TSSketchLineType.Dashed; break;
                case DOT: lineType = TSSketchLineType.Dotted; break;
                case SOLID: lineType = TSSketchLineType.Solid; break;
                default: lineType = TSSketchLineType.Solid; break;
            }

            return lineType;
        }

        public int getId(){
            return id;
        }

        public String getName() {
            String name = "Solid";

            switch (id) {
                case 1: name = "Solid"; break;
                case 2: name = "Dotted"; break;
                case 3: name = "Dashed"; break;
            }

            return name;
        }

        /**
         * For all three constants, fromValue(toType()) returns the same constant, so styles
         * survive a round trip through a symbol.
         */
        public SimpleLineSymbol.STYLE toType() {
            SimpleLineSymbol.STYLE style;

            switch (this) {
                case Solid: style = SimpleLineSymbol.STYLE.SOLID; break;
                case Dotted: style = SimpleLineSymbol.STYLE.DOT; break;
                case Dashed: style = SimpleLineSymbol.STYLE.DASH; break;
                default: style = SimpleLineSymbol.STYLE.SOLID; break;
            }

            return style;
        }

    }

    /**
     * Ids run from 6 to 16 in steps of 2 and are set directly as marker sizes.
     */
    public static enum TSSketchPointWidth {
        Smallest(6),
        Smaller(8),
        Small(10),
        Normal(12),
        Large(14),
        Largest(16);

        int id;
        TSSketchPointWidth(int id) {
            this.id = id;
        }

        /**
         * Only the exact even values 6 to 16 match; 7, 15 or 20 all give Normal (12) rather than
         * the nearest size.
         */
        public static TSSketchPointWidth fromValue(int width) {
            TSSketchPointWidth pointWidth;

            switch (width) {
                case 6: pointWidth = TSSketchPointWidth.Smallest; break;
                case 8: pointWidth = TSSketchPointWidth.Smaller; break;
                case 10: pointWidth = TSSketchPointWidth.Small; break;
                case 12: pointWidth = TSSketchPointWidth.Normal; break;
                case 14: pointWidth = TSSketchPointWidth.Large; break;
                case 16: pointWidth = TSSketchPointWidth.Largest; break;
                default: pointWidth = TSSketchPointWidth.Normal; break;
            }

            return pointWidth;
        }

        public int getWidth() {
            return id;
        }

        /**
         * Every constant's id has a case, so the initial "Normal" is only a fallback for ids
         * without one.
         */
        public String getName() {
            String name = "Normal";

            switch (id) {
                case 6: name = "Smallest"; break;
                case 8: name = "Smaller"; break;
                case 10: name = "Small"; break;
                case 12: name = "Normal"; break;
                case 14: name = "Large"; break;
                case 16: name = "Largest"; break;
            }

            return name;
        }

    }
}
