/*
 * Stand-in for the host platform's MainEntityType (the platform is not available here): an
 * entity's name.
 */
package kd.bos.entity;

public class MainEntityType {

    private final String name;

    public MainEntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
