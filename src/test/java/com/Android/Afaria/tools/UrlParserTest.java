package com.Android.Afaria.tools;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UrlParserTest {
    @Test
    public void schemeHostAndPortOfAServerAddress() {
        UrlParser p = new UrlParser();
        p.parse("xnet://127.0.0.1:4007");
        assertEquals("xnet", p.getSchemeName());
        assertEquals("127.0.0.1", p.getHost());
        assertEquals(4007, p.getPort());
        assertEquals("xnet://127.0.0.1:4007", p.getUrl());
    }

    @Test
    public void eachSchemeHasItsDefaultPortAndABareHostTakesTheGivenScheme() {
        String[][] cases = {{"xnets://srv", "xnets", "3008"}, {"HTTP://srv", "http", "80"},
                {"https://srv", "https", "443"}, {"xnet://srv", "xnet", "3007"}};
        for (String[] c : cases) {
            UrlParser p = new UrlParser();
            p.parse(c[0]);
            assertEquals(c[1], p.getSchemeName());
            assertEquals(Integer.parseInt(c[2]), p.getPort());
        }
        UrlParser p = new UrlParser();
        p.parseWithDefault("//srv", 3);
        assertEquals("https", p.getSchemeName());
        assertEquals("srv", p.getHost());
        assertEquals(443, p.getPort());
    }
}
