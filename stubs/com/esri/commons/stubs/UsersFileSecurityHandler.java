/*
 * Stand-in for the sign-in service (the user store): it checks users against the small file
 * stub-users.txt beside it, one "name:password:role,role" a line.
 */
package com.esri.commons.stubs;

import com.esri.commons.web.data.security.SecurityHandler;
import com.esri.commons.web.data.security.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UsersFileSecurityHandler extends SecurityHandler {

  private static final String USERS_FILE = "stub-users.txt";

  @Override
  public User authenticate(User user, HttpServletRequest request, HttpServletResponse response) {
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
        getClass().getClassLoader().getResourceAsStream(USERS_FILE), StandardCharsets.UTF_8))) {
      for (String line; (line = reader.readLine()) != null; ) {
        String[] fields = line.trim().split(":", 3);
        if (fields.length == 3 && fields[0].equals(user.getUserName()) && fields[1].equals(user.getPassword())) {
          User found = new User(fields[0]);
          found.setRoleNames(fields[2]);
          return found;
        }
      }
      return null;
    } catch (IOException e) {
      throw new IllegalStateException("Unable to read " + USERS_FILE + ".", e);
    }
  }
}
