package com.dorrozo.ci.models.scan.result;

/**
 * One entry of the scan result's component list; no field of it is read.
 */
public class ScanResultComponent {
}
