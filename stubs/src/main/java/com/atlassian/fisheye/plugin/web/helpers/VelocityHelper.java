// Stands in for the FishEye/Crucible host API: renders Velocity templates with Apache Velocity.
package com.atlassian.fisheye.plugin.web.helpers;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class VelocityHelper
{
    private final VelocityEngine engine = new VelocityEngine();

    public void renderVelocityTemplate(InputStream template, Map<String, Object> context, Writer writer)
    {
        engine.evaluate(new VelocityContext(context), writer, "template",
                new InputStreamReader(template, StandardCharsets.UTF_8));
    }

    /** The template is read from the class path. */
    public void renderVelocityTemplate(String templatePath, Map<String, Object> context, Writer writer)
    {
        renderVelocityTemplate(VelocityHelper.class.getResourceAsStream(templatePath), context, writer);
    }
}
