package de.braretix.profile.migration;

import java.time.Clock;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * Starts the SCIM profile service. It scans de.braretix, so that the controller and the platform classes it
 * calls are found.
 */
@SpringBootApplication(scanBasePackages = "de.braretix")
public class ProfileMigrationApplication
{
  public static void main(final String[] args)
  {
    SpringApplication.run(ProfileMigrationApplication.class, args);
  }

  @Bean
  public Clock clock()
  {
    return Clock.systemUTC();
  }

  @Bean
  public PasswordEncoder passwordEncoder()
  {
    return new BCryptPasswordEncoder();
  }
}
