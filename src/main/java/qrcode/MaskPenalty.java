/*
 * Scores a grid of byte cells with four penalty rules: long same-valued runs, uniform 2x2 blocks,
 * a 1-0-1-1-1-0-1 pattern beside four clear cells, and imbalance between 1s and everything else.
 * It also decides which cells each of eight mask patterns selects. Every rule reads the matrix's
 * shared bit array directly and none writes to it, so the scores can be computed in any order.
 */
package qrcode;

abstract class MaskPenalty {
    static int runPenalty(BitMatrix matrix) {
        return runPenaltyInDirection(matrix, true) + runPenaltyInDirection(matrix, false);
    }

    private static int runPenaltyInDirection(BitMatrix matrix, boolean horizontal) {
        // A vertical pass swaps the roles, walking each column from top to bottom through
        // bits[j][i].
        int rows = horizontal ? matrix.getHeight() : matrix.getWidth();
        int columns = horizontal ? matrix.getWidth() : matrix.getHeight();
        byte[][] bits = matrix.getBits();
        int penalty = 0;
        for (int i = 0; i < rows; i++) {
            // Starting from -1 with a count of 0 means the first 0 or 1 cell of each line opens a
            // new run.
            int currentBit = -1;
            int count = 0;
            for (int j = 0; j < columns; j++) {
                int bit = horizontal ? bits[i][j] : bits[j][i];
                if (bit == currentBit) {
                    count++;
                } else {
                    if (count >= 5) {
                        // A run of five scores 3 and each extra cell adds one more, so a run of 7
                        // scores 7 - 5 + 3 = 5.
                        penalty += count - 5 + 3;
                    }
                    currentBit = bit;
                    count = 1;
                }
            }
            // This catches a run that reaches the end of the line, since the loop only scores a
            // run when a different value ends it.
            if (count >= 5) {
                penalty += count - 5 + 3;
            }
        }
        return penalty;
    }

    static int blockPenalty(BitMatrix matrix) {
        byte[][] bits = matrix.getBits();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int penalty = 0;
        // Every overlapping 2x2 window is tested, so a uniform 3x3 area counts four times and adds
        // 12.
        for (int y = 0; y < height - 1; y++) {
            for (int x = 0; x < width - 1; x++) {
                int bit = bits[y][x];
                if (bit == bits[y][x + 1] && bit == bits[y + 1][x] && bit == bits[y + 1][x + 1]) {
                    penalty++;
                }
            }
        }
        return 3 * penalty;
    }

    static int finderPenalty(BitMatrix matrix) {
        byte[][] bits = matrix.getBits();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int penalty = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                byte[] row = bits[y];
                // The isRangeClear checks look at the four cells before the pattern (x-4 to x-1)
                // or the four after it (x+7 to x+10). Cells off the edge, or holding anything but
                // 1, count as clear.
                if (x + 6 < width
                        && row[x] == 1 && row[x + 1] == 0 && row[x + 2] == 1
                        && row[x + 3] == 1 && row[x + 4] == 1 && row[x + 5] == 0 && row[x + 6] == 1
                        && (isRangeClear(row, x - 4, x) || isRangeClear(row, x + 7, x + 11))) {
                    penalty++;
                }
                if (y + 6 < height
                        && bits[y][x] == 1 && bits[y + 1][x] == 0 && bits[y + 2][x] == 1
                        && bits[y + 3][x] == 1 && bits[y + 4][x] == 1 && bits[y + 5][x] == 0 && bits[y + 6][x] == 1
                        && (isColumnRangeClear(bits, x, y - 4, y) || isColumnRangeClear(bits, x, y + 7, y + 11))) {
                    penalty++;
                }
            }
        }
        // Each horizontal or vertical match adds 40.
        return 40 * penalty;
    }

    static int balancePenalty(BitMatrix matrix) {
        byte[][] bits = matrix.getBits();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int total = 0;
        for (int y = 0; y < height; y++) {
            byte[] row = bits[y];
            for (int x = 0; x < width; x++) {
                if (row[x] == 1) {
                    total++;
                }
            }
        }
        int cellCount = matrix.getHeight() * matrix.getWidth();
        // Multiplying by 10 before the integer division and by 10 after it scores 10 for each
        // whole 5% step away from half set. For 441 cells with 250 set, |500 - 441| * 10 / 441 =
        // 1, giving 10.
        return Math.abs(total * 2 - cellCount) * 10 / cellCount * 10;
    }

    /**
     * x is the column and y the row. Any type outside 0 to 7 throws.
     */
    static boolean shouldMask(int maskType, int x, int y) {
        switch (maskType) {
            case 0:
                return ((y + x) & 1) == 0;
            case 1:
                return (y & 1) == 0;
            case 2:
                return x % 3 == 0;
            case 3:
                return (y + x) % 3 == 0;
            case 4:
                // y >>> 1 halves a non-negative row, pairing rows, while x / 3 groups columns in
                // threes.
                return (((y >>> 1) + (x / 3)) & 1) == 0;
            case 5:
                // Both terms are non-negative for non-negative coordinates, so a cell is selected
                // only when y*x is even and a multiple of 3. For example, x = 2, y = 3 gives 6 and
                // returns true.
                return ((y * x) & 1) + ((y * x) % 3) == 0;
            case 6:
                return ((((y * x) & 1) + ((y * x) % 3)) & 1) == 0;
            case 7:
                return ((((y * x) % 3) + ((y + x) & 1)) & 1) == 0;
            default:
                throw new IllegalArgumentException("Invalid mask pattern: " + maskType);
        }
    }

    private static boolean isRangeClear(byte[] bytes, int start, int end) {
        for (int i = start; i < end; i++) {
            if (i >= 0 && i < bytes.length && bytes[i] == 1) {
                return false;
            }
        }
        return true;
    }

    private static boolean isColumnRangeClear(byte[][] bits, int column, int start, int end) {
        for (int i = start; i < end; i++) {
            if (i >= 0 && i < bits.length && bits[i][column] == 1) {
                return false;
            }
        }
        return true;
    }
}
