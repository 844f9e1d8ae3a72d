/*
 * Holds only static final constants, integer positions named index and int arrays named attrs,
 * with no code here that reads them. The int constants are compile-time constants copied into
 * callers, while the arrays are objects read at runtime.
 */
package resources;

public abstract class StyleableResources {
   /**
    * Index values are positions, not ids, and names repeat values freely: indexA0, indexB, indexF0
    * and indexH all equal 3, so matching values say nothing about matching meaning.
    */
   public static final int indexA = 2;
   public static final int indexA0 = 3;
   public static final int indexB = 3;
   public static final int indexC = 4;
   public static final int indexD0 = 1;
   public static final int indexE = 0;
   public static final int indexE0 = 2;
   public static final int indexF = 1;
   public static final int indexF0 = 3;
   public static final int indexG = 2;
   public static final int indexG0 = 4;
   public static final int indexH = 3;
   public static final int indexH0 = 5;
   public static final int indexI0 = 6;
   /**
    * indexJ through indexZ run 0 to 16 without gaps, and indexLowerA0 through indexLowerS0
    * continue from 17 to 35; together they count 36 positions, the same as the length of attrsII.
    */
   public static final int indexJ = 0;
   public static final int indexK = 1;
   public static final int indexK0 = 0;
   public static final int indexL = 2;
   public static final int indexL0 = 1;
   public static final int indexM = 3;
   public static final int indexM0 = 2;
   public static final int indexN = 4;
   public static final int indexN0 = 3;
   public static final int indexO = 5;
   public static final int indexO0 = 4;
   public static final int indexP = 6;
   public static final int indexP0 = 5;
   public static final int indexQ = 7;
   public static final int indexQ0 = 6;
   public static final int indexR = 8;
   public static final int indexR0 = 7;
   public static final int indexS = 9;
   public static final int indexS0 = 8;
   public static final int indexT = 10;
   public static final int indexT0 = 9;
   public static final int indexU = 11;
   public static final int indexV = 12;
   public static final int indexV0 = 0;
   public static final int indexW = 13;
   public static final int indexW0 = 1;
   public static final int indexX = 14;
   public static final int indexX0 = 2;
   public static final int indexY = 15;
   public static final int indexY0 = 3;
   public static final int indexZ = 16;
   public static final int indexZ0 = 4;
   public static final int indexLowerA0 = 17;
   public static final int indexLowerA1 = 5;
   public static final int indexLowerB0 = 18;
   public static final int indexLowerB1 = 6;
   public static final int indexC2 = 0;
   public static final int indexLowerC0 = 19;
   public static final int indexLowerC1 = 7;
   public static final int indexD = 1;
   public static final int indexLowerD0 = 20;
   public static final int indexLowerD1 = 8;
   public static final int indexE2 = 2;
   public static final int indexLowerE0 = 21;
   public static final int indexLowerE1 = 9;
   public static final int indexF2 = 3;
   public static final int indexLowerF0 = 22;
   public static final int indexG2 = 4;
   public static final int indexLowerG0 = 23;
   public static final int indexH2 = 5;
   public static final int indexLowerH0 = 24;
   public static final int indexLowerI0 = 25;
   public static final int indexJ2 = 0;
   public static final int indexLowerJ0 = 26;
   public static final int indexK2 = 1;
   public static final int indexLowerK0 = 27;
   public static final int indexL2 = 2;
   public static final int indexLowerL0 = 28;
   public static final int indexM2 = 3;
   public static final int indexLowerM0 = 29;
   public static final int indexN2 = 4;
   public static final int indexLowerN0 = 30;
   public static final int indexO2 = 5;
   public static final int indexLowerO0 = 31;
   public static final int indexP2 = 6;
   public static final int indexLowerP0 = 32;
   public static final int indexQ2 = 7;
   public static final int indexLowerQ0 = 33;
   public static final int indexR2 = 8;
   public static final int indexLowerR0 = 34;
   public static final int indexS2 = 9;
   public static final int indexLowerS0 = 35;
   public static final int indexT2 = 10;
   public static final int indexU2 = 11;
   public static final int indexW2 = 0;
   public static final int indexLowerW0 = 1;
   public static final int indexX2 = 2;
   public static final int indexY2 = 0;
   public static final int indexZ2 = 1;
   public static final int indexLowerZ0 = 2;
   /**
    * Every array lists its values in ascending order. Positions are fixed by that order, so
    * inserting or removing a value shifts every later position and any index constant meant for
    * it.
    */
   public static final int[] attrsA = new int[]{16843534, 2130969543};
   public static final int[] attrsB = new int[]{16843247, 16843248, 16843249, 2130968945, 2130969636, 2130969637};
   public static final int[] attrsI = new int[]{16843250, 16843251, 16843252, 16843253, 16843254, 16843255, 2130968938, 2130968939, 2130968940, 2130968944, 2130969431, 2130969483};
   public static final int[] attrsV = new int[]{2130969828};
   public static final int[] attrsX = new int[]{16842930, 16843256, 2130968997, 2130968998, 2130969828};
   /**
    * attrsD repeats the first four values of attrsX, and attrsV holds attrsX's last value, yet
    * each is a separate array with its own positions.
    */
   public static final int[] attrsD = new int[]{16842930, 16843256, 2130968997, 2130968998};
   /**
    * The longest array, with 36 values, so 0 through 35 are its valid positions.
    */
   public static final int[] attrsII = new int[]{16842754, 16842765, 16842766, 16842994, 16843233, 16843238, 16843240, 16843241, 16843242, 16843243, 16843244, 16843245, 16843246, 16843491, 16844124, 16844129, 2130968622, 2130968624, 2130968932, 2130968935, 2130968985, 2130968987, 2130969091, 2130969118, 2130969123, 2130969151, 2130969181, 2130969195, 2130969444, 2130969471, 2130969542, 2130969560, 2130969577, 2130969635, 2130969766, 2130969847};
   /**
    * attrsT0 and attrsU0 hold the same four values as two distinct arrays; final fixes only the
    * reference, so elements can still be overwritten, and a write to one does not reach the other.
    */
   public static final int[] attrsT0 = new int[]{16842994, 16843049, 16843050, 2130968623};
   public static final int[] attrsU0 = new int[]{16842994, 16843049, 16843050, 2130968623};
   public static final int[] attrsV0 = new int[]{16843239, 2130969145, 2130969445};
   public static final int[] attrsY0 = new int[]{16843039, 16843040, 2130969356, 2130969360};
   /**
    * Seventeen values, so its valid positions are 0 to 16.
    */
   public static final int[] attrsB0 = new int[]{2130968747, 2130968941, 2130968973, 2130968978, 2130969484, 2130969485, 2130969486, 2130969487, 2130969488, 2130969489, 2130969490, 2130969491, 2130969492, 2130969493, 2130969540, 2130969641, 2130969642};
   public static final int[] attrsC0 = new int[]{16842994, 16843062, 2130968617, 2130969366, 2130969539, 2130969567, 2130969825};
   /**
    * attrsJ0 and attrsU0b match value for value. attrsB holds six of their values, but positions
    * differ: 2130968945 sits at 3 in attrsB and at 5 here, so one index cannot serve both.
    */
   public static final int[] attrsJ0 = new int[]{16843247, 16843248, 16843249, 16843627, 16843628, 2130968945, 2130969636, 2130969637, 2130969645, 2130969646};
   public static final int[] attrsU0b = new int[]{16843247, 16843248, 16843249, 16843627, 16843628, 2130968945, 2130969636, 2130969637, 2130969645, 2130969646};
}
