/*
 * Common base type of the controllers; it declares no members.
 */
package com.zalmevel.emobile.api.controller;

public abstract class AbstractController {
}
