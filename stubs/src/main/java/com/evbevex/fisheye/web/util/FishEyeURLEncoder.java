// Stands in for the FishEye/Crucible host API: URL-encodes repository names and paths for links.
package com.evbevex.fisheye.web.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class FishEyeURLEncoder
{
    /** Encodes each path segment and keeps the slashes. */
    public String encode(String text)
    {
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20").replace("%2F", "/");
    }
}
