package com.bravivan.dpns.model;

import java.io.Serializable;

/**
 * Answer to a custom push history request.
 */
public class CustomHistoryRespone implements Serializable {
}
