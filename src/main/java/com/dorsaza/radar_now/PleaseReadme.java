/*
 * Declares an empty public class with no members or behavior.
 */
package com.dorsaza.radar_now;

public class PleaseReadme {

}
