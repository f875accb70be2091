/*
 * Holds a mutable text buffer whose instance methods forward to static helpers for slicing,
 * counting, removing characters and splitting fields. It also provides the encodings Event relies
 * on: getCgi form-encodes text for a request body, while getWil escapes text into entities and
 * setXml decodes them back into the buffer. Null text gives an empty string, zero or -1 rather
 * than an exception.
 */
package br.com.prisara.applet;

/**
 * String Tools..
 */
public class StringA {

  private StringBuffer texto;

  public StringA() {
    texto = new StringBuffer();
  }

  public StringA(String init) {
    if (init == null) {
      init = "";
    }
    texto = new StringBuffer(init);
  }

  public String toString() {
    return texto.toString();
  }

  public void set(String text) {
    if (text == null) {
      text = "";
    }
    texto = new StringBuffer(text);
  }

  public void append(String text) {
    if (text == null) {
      text = new String();
    }
    texto.append(text);
  }

  public void append(char chr) {
    texto.append(chr);
  }

  public int length() {
    return texto.length();
  }

  public String trim() {
    return texto.toString().trim();
  }

  public int indexOf(String str) {
    return indexOf(str, 0);
  }

  public int indexOf(String str, int init) {
    // An empty buffer gives -1 even for an empty search string, where String.indexOf would give 0.
    if (str == null || texto.length() == 0) {
      return -1;
    }
    return texto.toString().indexOf(str, init);
  }

  public String mid(int ini, int fim) {
    return mid(texto.toString(), ini, fim);
  }

  /**
   * Both bounds are inclusive and clamped to the text: mid("abcdef", 1, 3) is bcd, mid("abc", -2,
   * 9) is abc, and an end below the start gives an empty string.
   */
  public static String mid(String texto, int ini, int fim) {
    if (texto == null || texto.length() == 0) {
      return "";
    }
    if (ini < 0) {
      ini = 0;
    }
    if (fim > texto.length() - 1) {
      fim = texto.length() - 1;
    }
    if (fim < ini) {
      return "";
    }
    return texto.substring(ini, fim + 1);
  }

  public int count(char target) {
    return count(texto.toString(), target);
  }

  public static int count(String text, char target) {
    if (text == null) {
      return 0;
    }
    int cont = 0;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == target) {
        cont++;
      }
    }
    return cont;
  }

  public String removechar(char target) {
    return removechar(texto.toString(), target);
  }

  /**
   * Builds a copy without any occurrence of target: removechar("a-b-c", '-') is abc.
   */
  public static String removechar(String text, char target) {
    if (text == null) {
      return "";
    }
    StringBuffer response = new StringBuffer();
    for (int i = 0; i < text.length(); i++) {
      char let = text.charAt(i);
      if (let != target) {
        response.append(let);
      }
    }
    return response.toString();
  }

  public String piece(char sep, int pos) {
    return piece(texto.toString(), sep, pos);
  }

  /**
   * Returns the pos-th field between separators, counting from 1: piece("a,b,c", ',', 2) is b,
   * piece("a,,c", ',', 2) is empty, and a position past the last field also gives an empty string.
   */
  public static String piece(String text, char sep, int pos) {
    if (text == null || pos < 1) {
      return "";
    }
    StringBuffer response = new StringBuffer();
    int posic = 1;
    for (int i = 0; i < text.length(); i++) {
      char let = text.charAt(i);
      if (let == sep) {
        // The separator that ends the wanted field returns at once, so later text is never
        // scanned.
        if (posic == pos) {
          return response.toString();
        }
        posic++;
      } else if (posic == pos) {
        response.append(let);
      }
    }
    return response.toString();
  }

  public String getCgi() {
    return getCgi(texto.toString());
  }

  public static String getCgi(String text) {
    if (text == null) {
      return "";
    }
    StringBuffer response = new StringBuffer();
    for (int i = 0; i < text.length(); i++) {
      char let = text.charAt(i);
      int cod = let;
      // Only ASCII letters, digits and underscore pass unchanged, and a space becomes '+'.
      // Anything else becomes % plus the uppercase hex of its char code, padded to two digits, so
      // '&' (38) gives %26 and a newline (10) gives %0A. Codes above 255 produce more than two hex
      // digits.
      boolean outro = true;
      if (cod >= '0' && cod <= '9') {
        response.append(let);
        outro = false;
      }
      if (cod >= 'A' && cod <= 'Z') {
        response.append(let);
        outro = false;
      }
      if (cod >= 'a' && cod <= 'z') {
        response.append(let);
        outro = false;
      }
      if (let == ' ') {
        response.append('+');
        outro = false;
      }
      if (let == '_') {
        response.append('_');
        outro = false;
      }
      if (outro) {
        String hex = Integer.toHexString(cod);
        if (hex.length() < 2) {
          hex = "0" + hex;
        }
        response.append("%" + hex.toUpperCase());
      }
    }
    return response.toString();

  }

  /**
   * Escapes with getWil, the counterpart of setXml.
   */
  public String getXml() {
    return getWil(texto.toString());
  }

  /**
   * Leading and trailing spaces become &nbsp; so they survive trimming; inner spaces stay. CR and
   * LF get their own entities, which keeps each value on one line for the line-based parser.
   */
  public static String getWil(String text) {
    if (text == null) {
      return "";
    }
    StringBuffer response = new StringBuffer();
    for (int i = 0; i < text.length(); i++) {
      char let = text.charAt(i);
      if (let == ' ') {
        // A lone space is both first and last, and becomes a single &nbsp;.
        if (i == 0 || i == text.length() - 1) {
          response.append("&nbsp;");
        } else {
          response.append(" ");
        }
      } else if (let == '<') {
        response.append("&lt;");
      } else if (let == '>') {
        response.append("&gt;");
      } else if (let == '\'') {
        response.append("&apos;");
      } else if (let == '\"') {
        response.append("&quot;");
      } else if (let == '&') {
        response.append("&amp;");
      } else if (let == '\r') {
        response.append("&cr;");
      } else if (let == '\n') {
        response.append("&lf;");
      } else {
        response.append(let);
      }
    }
    return response.toString();
  }

  /**
   * Replaces the buffer with decoded text: the eight entities getWil writes map back to their
   * characters, so setXml("&nbsp;a&lt;b") gives " a<b". Unknown entities are kept as written, and
   * an '&' with no later ';' copies the rest verbatim.
   */
  public void setXml(String text) {
    texto = new StringBuffer();
    if (text == null) {
      return;
    }
    for (int i = 0; i < text.length(); i++) {
      char let = text.charAt(i);
      if (let == '&') {
        int end = text.indexOf(";", i);
        if (end == -1) {
          texto.append(text.substring(i, text.length()));
          i = text.length();
        } else {
          String piece = text.substring(i + 1, end);
          // Jumping to the ';' lets the loop's increment resume after the entity.
          i = end;
          if (piece.equals("nbsp")) {
            texto.append(" ");
          } else if (piece.equals("lt")) {
            texto.append("<");
          } else if (piece.equals("gt")) {
            texto.append(">");
          } else if (piece.equals("apos")) {
            texto.append("'");
          } else if (piece.equals("quot")) {
            texto.append("\"");
          } else if (piece.equals("amp")) {
            texto.append("&");
          } else if (piece.equals("cr")) {
            texto.append("\r");
          } else if (piece.equals("lf")) {
            texto.append("\n");
          } else {
            texto.append("&" + piece + ";");
          }
        }
      } else {
        texto.append(let);
      }
    }
  }

}
