/*
 * Empty Jackson target: any JSON object maps to it, and all of its fields are dropped.
 */
package com.mivanix.app.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CriterioPuntuacion {
}
