/*
 * Adds nothing to LocationActivity and only gives it another name.
 */
package app.screens;

public class BaseLocationActivity extends LocationActivity
{
}
