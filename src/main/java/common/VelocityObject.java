package common;

/**
 * Objects that can insert themselves into Velocity templates.
 */
public interface VelocityObject {}
