package com.briritia.neotreksgrid.utilities;

public interface IPriorityAble {
    /**
     * High priority tasks gets executed before lower priority tasks which were initiated earlier.
     *
     * @return the priority
     */
    short getPriority();
    /**
     * Priority is a short, so values run from -32768 to 32767.
     */
    void setPriority(short priority);
}
