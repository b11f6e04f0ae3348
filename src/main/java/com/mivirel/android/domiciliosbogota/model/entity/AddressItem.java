/*
 * Holds one saved address's id, name, list position, street and notes; only the id and the name
 * can be read back. Equality and hashing use the id alone.
 */
package com.mivirel.android.domiciliosbogota.model.entity;

public class AddressItem {

    private Integer itemId;
    private String label;
    private int position;
    private String street;
    private String notes;

    public Integer getId() {
        return itemId;
    }

    public void setId(Integer itemId) {
        this.itemId = itemId;
    }

    public String getName() {
        return label;
    }

    public void setName(String label) {
        this.label = label;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = true;
        if (this != o) {
            if (o == null || getClass() != o.getClass()) equal = false;
            else {
                AddressItem that = (AddressItem) o;
                // Two items with null ids count as equal, as do two with equal ids whatever their
                // name or street. A null id hashes to -1, so every id-less item shares that hash.
                if (itemId != null)
                    equal = itemId.equals(that.itemId);
                else if (that.itemId != null) equal = false;
            }
        }
        return equal;
    }

    @Override
    public int hashCode() {
        return (itemId != null ? itemId.hashCode() : -1);
    }
}
