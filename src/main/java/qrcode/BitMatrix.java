/*
 * Holds a grid of byte cells addressed by column x and row y, and prints it as text. getBits
 * returns the live array itself, so anything read or written through it is this matrix's own data.
 */
package qrcode;

import java.lang.reflect.Array;

public final class BitMatrix {
    private final byte[][] bits;
    private final int width;
    private final int height;

    public BitMatrix(int width, int height) {
        // This creates a zero-filled byte[height][width], so the outer index is the row. Every
        // accessor takes (x, y) but indexes bits[y][x].
        this.bits = (byte[][]) Array.newInstance(Byte.TYPE, new int[]{height, width});
        this.width = width;
        this.height = height;
    }

    public void fill(byte b) {
        for (int y = 0; y < this.height; y++) {
            for (int x = 0; x < this.width; x++) {
                this.bits[y][x] = b;
            }
        }
    }

    public byte get(int x, int y) {
        return this.bits[y][x];
    }

    public byte[][] getBits() {
        return this.bits;
    }

    public int getHeight() {
        return this.height;
    }

    public int getWidth() {
        return this.width;
    }

    public void set(int x, int y, int value) {
        this.bits[y][x] = (byte) value;
    }

    public void setBoolean(int x, int y, boolean value) {
        this.bits[y][x] = (byte) (value ? 1 : 0);
    }

    public String toString() {
        // Each cell prints as two characters: " 0" for 0, " 1" for 1 and two spaces for any other
        // value. Each row ends in a newline, so a 2-wide row {1, 0} gives " 1 0\n".
        StringBuilder sb = new StringBuilder((this.width * 2 * this.height) + 2);
        for (int y = 0; y < this.height; y++) {
            for (int x = 0; x < this.width; x++) {
                byte b = this.bits[y][x];
                if (b != 0) {
                    if (b != 1) {
                        sb.append("  ");
                    } else {
                        sb.append(" 1");
                    }
                } else {
                    sb.append(" 0");
                }
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
