package com.velratro.module;

/**
 * Position and size of a container screen.
 */
public interface ContainerInfo {
    /**
     * bl$left and bl$top give the position; bl$w and bl$h give the size.
     */
    int bl$left();
    int bl$top();
    int bl$w();
    int bl$h();
}
