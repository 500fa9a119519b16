/*
 * Cell that holds a letter, found and selected flags, and a group and offset derived from the
 * letter whenever it is set.
 */
package unnamed;

public final class Tile {

    private int offset;
    private int group;
    private char letter;
    private boolean found = false;
    private boolean selected = false;

    public final void setLetter(char c) {
        letter = c;
        updateGroup();
    }

    public final char getLetter() {
        return letter;
    }

    // Letters are split into three groups of nine: A-I, J-R and S-Z.
    private void updateGroup() {
        // The offset is the position within the group, e.g. 'K' gives group 1 offset 1 and 'Z'
        // group 2 offset 7. Characters outside A to Z leave both values unchanged.
        char c = letter;
        if (c >= 'A' && c <= 'I') {
            group = 0;
            offset = c - 'A';
        } else if (c >= 'J' && c <= 'R') {
            group = 1;
            offset = c - 'J';
        } else if (c >= 'S' && c <= 'Z') {
            group = 2;
            offset = c - 'S';
        }
    }

    public final int getOffset() {
        return offset;
    }

    public final int getGroup() {
        return group;
    }

    public final boolean isSelected() {
        return selected;
    }

    public final void setSelected(boolean value) {
        selected = value;
    }

    public final boolean isFound() {
        return found;
    }

    public final void setFound(boolean value) {
        found = value;
    }
}
