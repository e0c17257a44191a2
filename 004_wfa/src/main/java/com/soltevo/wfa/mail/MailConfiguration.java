package com.soltevo.wfa.mail;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * SMTP settings kept by MailDao in global config. The all-args constructor takes the fields in
 * declaration order: enabled, serverAddress, senderEmail, userName, password.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class MailConfiguration {

    private boolean enabled;
    private String serverAddress;
    private String senderEmail;
    private String userName;
    private String password;
}
