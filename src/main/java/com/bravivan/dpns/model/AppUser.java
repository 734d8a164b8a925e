package com.bravivan.dpns.model;

import java.io.Serializable;

/**
 * The app user, stored as JSON under "app_user".
 */
public class AppUser implements Serializable {
}
