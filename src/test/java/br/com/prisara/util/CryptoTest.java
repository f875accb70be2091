package br.com.prisara.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class CryptoTest
{
    @Test
    public void encrypterRoundTripsPrintably()
    {
        String enc = new Encrypter("s3cr&t \"pw\"").encodeDES();
        assertFalse(enc.equals("s3cr&t \"pw\""));
        assertTrue(enc.matches("[A-Za-z0-9+/=_-]+"));
        assertEquals("s3cr&t \"pw\"", new Encrypter(enc).decodeDES());
        assertEquals("", new Encrypter("").decodeDES());
    }

    @Test
    public void md5IsHex()
    {
        assertEquals("21232f297a57a5a743894a0e4a801fc3", Crypto.encodeMD5("admin"));
    }
}
