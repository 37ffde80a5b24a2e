/*
 * Carries the driver's account between the app and the gateway. requestAccessCode and logUserIn
 * send a Driver built from the phone, with the access code added for login. getDriverInfo and
 * updateDriver read and write the profile. Replies come back in the same shape, with a token,
 * status, type and possibly a nested error.
 */
package com.norridex.drive.api;

/**
 * The driver, as sent to and received from the gateway. Numbers and flags are boxed so that a
 * partial Driver (a login, a profile change) sends only the fields that were set: Gson leaves
 * nulls out. Their getters read a missing value as 0.
 */
public class Driver {
    private String phone;
    private String accessCode;
    private String token;
    private Integer status;
    private Integer type;
    private ErrorResponse.Error error;
    private String firstname;
    private String lastname;
    private String nickname;
    private String email;
    private Integer dobDay;
    private Integer dobMonth;
    private Integer dobYear;
    private String dl;
    private String dlState;
    private Integer dlExpDay;
    private Integer dlExpMonth;
    private Integer dlExpYear;
    private String ssn;
    private Boolean isRegistering;
    private AddressBean address;
    private String vehicleType;

    /**
     * Starting point for a partial Driver that a profile edit fills in; Gson can also use it when
     * it reads a reply.
     */
    public Driver() {
    }

    /**
     * Both login calls start here: requestAccessCode sends the Driver with only the phone, and
     * logUserIn first adds setAccessCode.
     */
    public Driver(String phone) {
        this.phone = phone;
    }

    /**
     * Unboxes a gateway number. A caller therefore can't tell an absent status from status 0
     * (registering): both give 0.
     */
    private static int orZero(Integer value) {
        return value != null ? value : 0;
    }

    /**
     * The code sent by text message; logUserIn sends it with the phone.
     */
    public void setAccessCode(String accessCode) {
        this.accessCode = accessCode;
    }

    /**
     * Null unless the reply held a token field, as the login reply does.
     */
    public String getToken() {
        return token;
    }

    /**
     * 0 registering, 1 background check pending, 2 active, 3 and 4 check failed, 5 check passed.
     */
    public int getStatus() {
        return orZero(status);
    }

    /**
     * 0 needs no bank details; any other type does.
     */
    public int getType() {
        return orZero(type);
    }

    /**
     * Null when the body had no error object; otherwise its reason says why the call was refused.
     */
    public ErrorResponse.Error getError() {
        return error;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getDobDay() {
        return orZero(dobDay);
    }

    /**
     * The int is autoboxed, so once set the field goes out even when it is 0; only fields never
     * set stay out of the JSON. The same holds for every int and boolean setter here.
     */
    public void setDobDay(int dobDay) {
        this.dobDay = dobDay;
    }

    public int getDobMonth() {
        return orZero(dobMonth);
    }

    public void setDobMonth(int dobMonth) {
        this.dobMonth = dobMonth;
    }

    public int getDobYear() {
        return orZero(dobYear);
    }

    public void setDobYear(int dobYear) {
        this.dobYear = dobYear;
    }

    /**
     * dl and dlState have setters only: they go out in the JSON and are never read back through
     * this class.
     */
    public void setDl(String dl) {
        this.dl = dl;
    }

    public void setDlState(String dlState) {
        this.dlState = dlState;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    /**
     * The expiry parts are stored as given, with no range check, so 0 or 13 for a month is sent as
     * is.
     */
    public void setDlExpDay(int dlExpDay) {
        this.dlExpDay = dlExpDay;
    }

    public void setDlExpMonth(int dlExpMonth) {
        this.dlExpMonth = dlExpMonth;
    }

    public void setDlExpYear(int dlExpYear) {
        this.dlExpYear = dlExpYear;
    }

    public void setSsn(String ssn) {
        this.ssn = ssn;
    }

    /**
     * Once called, even with false, the flag is serialized; left unset, it is omitted from the
     * body.
     */
    public void setIsRegistering(boolean isRegistering) {
        this.isRegistering = isRegistering;
    }

    public void setAddress(AddressBean address) {
        this.address = address;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    /**
     * The outgoing address. It has setters only, and any field whose setter is not called is left
     * out of the JSON, e.g. a missing street2.
     */
    public static class AddressBean {
        private String street;
        private String street2;
        private String city;
        private String state;
        private String postal;
        private String country;

        public AddressBean() {
        }

        public void setStreet(String street) {
            this.street = street;
        }

        public void setStreet2(String street2) {
            this.street2 = street2;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public void setState(String state) {
            this.state = state;
        }

        public void setPostal(String postal) {
            this.postal = postal;
        }

        public void setCountry(String country) {
            this.country = country;
        }
    }
}
