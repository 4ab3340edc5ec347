package com.garvabex.widget.target;

/**
 * What a target panel shows; each panel reads its own fields.
 */
public class TargetDataBean {
}
