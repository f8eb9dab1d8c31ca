package org.sonatype.nexus.security;

import java.security.SecureRandom;
import java.time.Instant;

import javax.servlet.http.Cookie;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import org.apache.shiro.subject.Subject;

/**
 * Stand-in for the host's JWT helper: a cookie holding a JWT naming the subject, signed with a key
 * made at start.
 */
public class JwtHelper
{
  public static final String JWT_COOKIE_NAME = "NXJWT";

  private static final int EXPIRY_SECONDS = 30 * 60;

  private final Algorithm algorithm;

  public JwtHelper() {
    byte[] secret = new byte[32];
    new SecureRandom().nextBytes(secret);
    this.algorithm = Algorithm.HMAC256(secret);
  }

  public Cookie createJwtCookie(final Subject subject, final boolean secure) {
    Instant now = Instant.now();
    String token = JWT.create()
        .withSubject(subject.getPrincipal().toString())
        .withIssuedAt(now)
        .withExpiresAt(now.plusSeconds(EXPIRY_SECONDS))
        .sign(algorithm);
    Cookie cookie = new Cookie(JWT_COOKIE_NAME, token);
    cookie.setPath("/");
    cookie.setMaxAge(EXPIRY_SECONDS);
    cookie.setHttpOnly(true);
    cookie.setSecure(secure);
    return cookie;
  }
}
