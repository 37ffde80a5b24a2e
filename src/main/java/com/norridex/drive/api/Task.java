/*
 * Holds a task as the gateway lists and returns it, plus the text the client shows for it. Gson
 * fills it from the task endpoints. The nested Address, User, Pickup, Dropoff and Recipient mirror
 * the reply's JSON objects. compareTo lets task lists be sorted. Partial Tasks go out as the
 * bodies of the fail and payload calls.
 */
package com.norridex.drive.api;

import com.google.gson.annotations.SerializedName;

/**
 * A pickup (type 0) or drop-off (type 1) task. Times are Unix seconds. Status 1 is assigned, 2
 * started, 3 arrived; 99 marks the client's "drop-off pending" row. Numbers and flags are boxed
 * so that a partial Task (fail reason, payload check-in) sends only what was set; their getters
 * read a missing value as 0 or false. Tasks sort by arriveBy, earliest first.
 */
public class Task implements Comparable<Task> {
    private String taskId;
    private Integer type;
    private Integer status;
    private Boolean payloadEligible;
    private Integer minimumPhotos;
    private Integer estimatedWeight;
    /**
     * The top-level pickup time, kept apart from Pickup.pickupAt.
     */
    private Long pickupAt;
    private Long arriveBy;
    private Address address;
    private User user;
    private Pickup pickup;
    private Dropoff dropoff;
    private ErrorResponse.Error error;
    /**
     * Outgoing only: it has no getter, and it is null (so left out) unless setReason was called.
     */
    private String reason;
    /**
     * Client-only: the time text shown on the task's row.
     */
    private transient String formattedDateToDisplay;

    /**
     * Gson and the callers that build a partial Task both start from this empty Task.
     */
    public Task() {
    }

    /**
     * Long.compare avoids the overflow that subtracting two long values and casting to int could
     * give. A missing arriveBy counts as 0, so such tasks sort first. For example, arriveBy 1000
     * against 2000 gives -1. Equal times give 0, and a stable sort such as Collections.sort keeps
     * those tasks in their list order.
     */
    @Override
    public int compareTo(Task other) {
        return Long.compare(getArriveBy(), other.getArriveBy());
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    /**
     * A missing type reads as 0, the pickup type.
     */
    public int getType() {
        return type != null ? type : 0;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * A missing status reads as 0, which is none of the listed statuses.
     */
    public int getStatus() {
        return status != null ? status : 0;
    }

    /**
     * Any int is stored, including the client's 99. Like any set field, it is serialized if this
     * Task is sent.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * An absent or null flag reads as false.
     */
    public boolean isPayloadEligible() {
        return payloadEligible != null && payloadEligible;
    }

    public int getMinimumPhotos() {
        return minimumPhotos != null ? minimumPhotos : 0;
    }

    public int getEstimatedWeight() {
        return estimatedWeight != null ? estimatedWeight : 0;
    }

    public long getPickupAt() {
        return pickupAt != null ? pickupAt : 0;
    }

    /**
     * In seconds, 0 when absent; this is compareTo's sort key.
     */
    public long getArriveBy() {
        return arriveBy != null ? arriveBy : 0;
    }

    /**
     * Where the task takes place; its city groups the available tasks.
     */
    public Address getAddress() {
        // May be null if the reply had no address object.
        return address;
    }

    public User getUser() {
        return user;
    }

    public Pickup getPickup() {
        return pickup;
    }

    public Dropoff getDropoff() {
        return dropoff;
    }

    public ErrorResponse.Error getError() {
        return error;
    }

    /**
     * Why the task failed; sent by failTask.
     */
    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * Null until set. The field is transient, so Gson neither reads nor writes it.
     */
    public String getFormattedDateToDisplay() {
        return formattedDateToDisplay;
    }

    public void setFormattedDateToDisplay(String formattedDateToDisplay) {
        this.formattedDateToDisplay = formattedDateToDisplay;
    }

    /**
     * lat and lng are primitive doubles, so an absent coordinate reads as 0.0 rather than null.
     */
    public static class Address {
        private String street;
        private String street2;
        private String city;
        private String state;
        private String postal;
        private String directions;
        private double lat;
        private double lng;

        public String getStreet() {
            return street;
        }

        public String getStreet2() {
            return street2;
        }

        public String getCity() {
            return city;
        }

        public String getState() {
            return state;
        }

        public String getPostal() {
            return postal;
        }

        public String getDirections() {
            return directions;
        }

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }
    }

    public static class User {
        private String company;
        private String firstname;
        private String lastname;
        private String phone;

        public String getCompany() {
            return company;
        }

        public String getFirstname() {
            return firstname;
        }

        public String getLastname() {
            return lastname;
        }

        public String getPhone() {
            return phone;
        }
    }

    /**
     * pickupAt is a primitive long, so an absent value reads as 0 without the null check the outer
     * getters make.
     */
    public static class Pickup {
        private Address address;
        private User user;
        private long pickupAt;

        public Address getAddress() {
            return address;
        }

        public User getUser() {
            return user;
        }

        public long getPickupAt() {
            return pickupAt;
        }
    }

    public static class Dropoff {
        /**
         * The annotation fixes the JSON key as "address", even if the field is renamed.
         */
        @SerializedName("address")
        private Address address;
        private Recipient recipient;

        public Address getAddress() {
            return address;
        }

        public Recipient getRecipient() {
            return recipient;
        }
    }

    public static class Recipient {
        private String agency;
        private String name;
        private String mobile;
        private String office;

        public String getAgency() {
            return agency;
        }

        public String getName() {
            return name;
        }

        public String getMobile() {
            return mobile;
        }

        public String getOffice() {
            return office;
        }
    }
}
