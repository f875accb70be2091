package br.com.prisara.builder.update;

/**
 * Decodifica as senhas gravadas pela versão 2.x (texto em pares hexadecimais).
 */
public class OldCrypto {

  public OldCrypto() {
  }

  /**
   * Decodifica a senha.
   * @param hex senha gravada pela 2.x (dois dígitos hexadecimais por caractere ISO-8859-1)
   * @return a senha em texto, ou "" para null, vazio ou texto que não pode ser decodificado
   */
  public String decodeHexPass(String hex) {
    if (hex == null) {
      return "";
    }
    hex = hex.trim();
    // An odd length cannot form pairs, so "" is returned.
    if (hex.length() % 2 != 0) {
      return "";
    }
    StringBuffer pass = new StringBuffer();
    for (int i = 0; i < hex.length(); i += 2) {
      int high = Character.digit(hex.charAt(i), 16);
      int low = Character.digit(hex.charAt(i + 1), 16);
      if (high == -1 || low == -1) {
        return "";
      }
      // Each pair gives one char from 0 to 255, e.g. "4142" -> "AB".
      pass.append((char) (high * 16 + low));
    }
    return pass.toString();
  }

}
