/*
 * Evaluates assembler-style operand expressions into zero-padded lowercase hex strings. Names are
 * resolved against a label table filled by insertlabel, and * stands for the location counter pc,
 * which inc_pc advances. convertnumber scans the uppercased text term by term, reading decimal,
 * $hex, %binary, quoted-character, label, * or parenthesised terms, applying optional < or > byte
 * selectors and a minus sign, and folding each value into a running total with the preceding
 * operator. Parenthesised parts recurse into convertnumber. Malformed text yields "" and an
 * unknown label yields "." instead of an exception.
 */
package tools;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class Constant_value {

    /**
     * Keys are stored uppercased by insertlabel, and values are read back as hex digits by
     * convertnumber.
     */
    private final Map<String, String> labels = new HashMap<>();

    /**
     * Character under the parse cursor, shared with getoperator, so it must be set to the right
     * position before that call.
     */
    private char current;

    /**
     * Current location; convertnumber substitutes it for * as four hex digits.
     */
    public int pc;

    /**
     * Only the label table is emptied; pc and overflow keep their values.
     */
    public void reset() {
        labels.clear();
    }

    /**
     * With resize false the width stays two digits, and hex pads but does not truncate, so larger
     * values come out longer. With resize true, four digits are chosen once any value needs them.
     */
    public String convertnumber(String number, boolean resize) {

        String text = number.trim();
        // The uppercased copy drives parsing, while text keeps the original case for quoted
        // characters and bracketed parts.
        number = text.toUpperCase();
        if (number.length() == 0) return "";
        boolean digitvalid = false;
        boolean hibyte = false;
        boolean lobyte = false;
        int size = 2;
        int parser_line_position = 0;
        String result = "";
        current = number.charAt(parser_line_position);
        int finalresult = 0;
        int operation = 0;

        while (parser_line_position < number.length()) {
            int sign = 1;
            if (current == ' ') return "";
            // Only one of < or > is taken per term, and it must come before a minus sign: "<-5"
            // parses, while "-<5" reaches the final else and returns "".
            if (current == '<') {
                lobyte = true;
                if (number.length() > parser_line_position + 1) parser_line_position++;
                else return "";
                current = number.charAt(parser_line_position);
            } else if (current == '>') {
                hibyte = true;
                if (number.length() > parser_line_position + 1) parser_line_position++;
                else return "";
                current = number.charAt(parser_line_position);
            }
            if (current == '-') {
                sign = -1;
                if (number.length() > parser_line_position + 1) parser_line_position++;
                else return "";
                current = number.charAt(parser_line_position);
            }
            int mode;
            // A quoted character such as 'a' is replaced by its character code in hex ("61") and
            // then parsed as base 16, so case is taken from text, not number.
            if (current == '\'') {
                if (number.length() > parser_line_position + 2 && number.charAt(parser_line_position + 2) == '\'') {
                    parser_line_position++;
                    result = hex(2, text.charAt(parser_line_position));
                    parser_line_position += 2;
                    if (parser_line_position < number.length()) current = number.charAt(parser_line_position);
                    else current = 0;
                    mode = 16;
                } else return "";
            } else if (current >= '0' && current <= '9') {
                mode = 10;
                digitvalid = true;
            } else if (current == '$') {
                parser_line_position++;
                mode = 16;
                digitvalid = true;
            } else if (current == '%') {
                parser_line_position++;
                mode = 2;
                digitvalid = true;
            } else if (current >= 'A' && current <= 'Z' || current == '.' || current == '*') {
                if (current == '*') {
                    parser_line_position++;
                    if (parser_line_position < number.length()) current = number.charAt(parser_line_position);
                    else current = 0;
                    // The location counter is injected as hex text and parsed in base 16 like any
                    // other hex term.
                    result = hex(4, pc);
                } else {
                    String label = current + "";
                    parser_line_position++;
                    boolean valid = true;
                    // After the first letter, '.' or '*', a label continues through letters,
                    // digits and underscores; the first other character ends it and is left in
                    // current.
                    while ((parser_line_position < number.length()) && valid) {
                        current = number.charAt(parser_line_position);
                        if (
                                (
                                        (current >= 'A' && current <= 'Z')
                                                || (current >= '0' && current <= '9')
                                                || current == '_'
                                )
                        ) {
                            label += current;
                            parser_line_position++;
                        } else valid = false;
                    }
                    // "." signals an unknown label
                    if ((result = labels.get(label)) == null) return ".";
                }
                mode = 16;
            } else if (current == '(') {
                int bracketcount = 1;
                if (number.length() > parser_line_position + 1) {
                    String bracketed = "";
                    parser_line_position++;
                    current = number.charAt(parser_line_position);
                    if (current == '(') bracketcount++;
                    while (parser_line_position + 1 < number.length() && bracketcount > 0) {
                        bracketed += text.charAt(parser_line_position);
                        parser_line_position++;
                        current = number.charAt(parser_line_position);
                        if (current == '(') bracketcount++;
                        if (current == ')') bracketcount--;
                    }
                    if (current != ')') return "";
                    result = convertnumber(bracketed, resize);
                    mode = 16;
                    if (Objects.equals(result, ".")) return ".";
                    parser_line_position++;
                    if (parser_line_position < number.length()) current = number.charAt(parser_line_position);
                } else return "";
            } else {
                return "";
            }

            // Collects digits valid for the chosen base; the first invalid character stops the
            // term and stays in current for the operator check.
            while (digitvalid && parser_line_position < number.length()) {
                current = number.charAt(parser_line_position);
                switch (mode) {
                    case 2:
                        if (!(current >= '0' && current <= '1')) digitvalid = false;
                        break;
                    case 10:
                        if (!(current >= '0' && current <= '9')) digitvalid = false;
                        break;
                    case 16:
                        if (!(current >= '0' && current <= '9' || current >= 'A' && current <= 'F')) digitvalid = false;
                        break;
                }
                if (digitvalid) {
                    result += current;
                    parser_line_position++;
                }
            }
            if(result.length()==0)return "";
            // A four-digit hex result forces four-digit output even for small values, so "$0010"
            // gives "0010" instead of "10".
            if (resize) if (result.length() == 4 && mode == 16) size = 4;
            int localresult;
            try {
                localresult = Integer.parseInt(result, mode);
            } catch (NumberFormatException e) {
                return "";
            }
            // The magnitude is checked before byte selection and sign, so "$10000" fails while
            // "-$FFFF" is accepted.
            if (localresult > 0xffff) return "";
            // For example "<$1234" keeps 0x34 and ">$1234" gives 0x12.
            if (lobyte) {
                lobyte = false;
                localresult = localresult & 0xff;
            }
            if (hibyte) {
                hibyte = false;
                localresult = localresult >> 8;
            }
            localresult = localresult * sign;
            // Operators apply strictly left to right with no precedence: "2+3*4" becomes (2+3)*4 =
            // 20 and is returned as "14".
            switch (operation) {
                case 0:
                    finalresult = finalresult + localresult;
                    break;
                case 1:
                    finalresult = finalresult - localresult;
                    break;
                case 2:
                    finalresult = finalresult * localresult;
                    break;
                case 3:
                    // Integer division truncates toward zero, and a zero divisor makes the whole
                    // expression fail with "".
                    if (localresult != 0) finalresult = finalresult / localresult;
                    else return "";
                    break;
                case 4:
                    finalresult = finalresult & localresult;
                    break;
                case 5:
                    finalresult = finalresult | localresult;
                    break;
                case 6:
                    finalresult = finalresult ^ localresult;
                    break;
            }


            // The first total or term outside ±255 widens the output to four digits for the rest
            // of the expression.
            if (resize) if (localresult > 255 || localresult < -255 || finalresult > 255 || finalresult < -255) size = 4;
            result = "";
            if (current == ' ') {
                while (parser_line_position + 1 < number.length() && current == ' ') {
                    parser_line_position++;
                    current = number.charAt(parser_line_position);
                }

            }

            // An operator must be followed by at least one more character, so a trailing "+" makes
            // the result "".
            int newoperator = getoperator();
            if (newoperator != -1) {
                if (number.length() > parser_line_position + 1) {
                    parser_line_position++;
                    current = number.charAt(parser_line_position);
                    operation = newoperator;
                    if (current == ' ') {
                        while (parser_line_position + 1 < number.length() && current == ' ') {
                            parser_line_position++;
                            current = number.charAt(parser_line_position);
                        }

                    }
                } else return "";
            }
        }

        // Negative totals become two's complement within the chosen width: "-1" gives "ff", or
        // "ffff" when size is 4.
        if (finalresult < 0) finalresult = finalresult & (size == 2 ? 0xff : 0xffff);
        return hex(size, finalresult);
    }

    /**
     * The returned index is the operation code used by the switch in convertnumber, so the order
     * of this string must match its cases.
     */
    private int getoperator() {
        String operators = "+-*/&|^";
        for (int o = 0; o < operators.length(); o++) {
            if (operators.charAt(o) == current) return o;
        }
        return -1;
    }

    /**
     * Integer.toHexString gives lowercase digits, which are left-padded with zeros up to size.
     * Longer strings are returned unchanged.
     */
    private String hex(int size, int value) {
        String hex = Integer.toHexString(value);
        while (hex.length() < size) hex = "0" + hex;
        return hex;
    }

    /**
     * The first definition of a name wins, and later inserts of the same name in any case are
     * ignored.
     */
    public void insertlabel(String label, String value) {
        if (labels.get(label.toUpperCase()) == null) labels.put(label.toUpperCase(), value);
    }


    /**
     * After 0xFFFF the counter wraps to 0 and sets overflow, which stays set; reset does not clear
     * it.
     */
    public void inc_pc() {
        pc++;
        if (pc == 65536) {
            pc = 0;
            overflow = true;
        }
    }

    public boolean overflow = false;

}
