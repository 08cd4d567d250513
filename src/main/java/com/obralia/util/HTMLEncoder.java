package com.obralia.util;

/**
 * Replaces the '&lt;', '&gt;', '&amp;', '&quot;' and '&apos;' characters with
 * their (x)html codes; the encoding is the one of XMLEncoder, so
 * <code>HTMLEncoder.encode</code> is <code>XMLEncoder.encode</code>.
 */
public class HTMLEncoder extends XMLEncoder
{
}
