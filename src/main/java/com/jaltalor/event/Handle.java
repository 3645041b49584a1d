package com.jaltalor.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a one-parameter method of an EventHandler (private ones too) as the receiver of the
 * events whose class is value() or a subclass of it. Read by reflection when an event is
 * dispatched.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Handle {
    Class<? extends Event> value();
}
