// Stands in for the FishEye/Crucible host API: marks a REST method that anonymous users may call.
package com.atlassian.plugins.rest.common.security;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AnonymousAllowed
{
}
