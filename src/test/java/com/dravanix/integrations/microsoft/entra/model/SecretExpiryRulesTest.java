/*
 * Checks the two expiry factories. ToldExpiry derives the end date from a creation date plus a day
 * count, and ReadExpiry takes both dates as given. The tests cover the order in which each factory
 * reports invalid input.
 */
package com.dravanix.integrations.microsoft.entra.model;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

class SecretExpiryRulesTest {

    static final LocalDate CREATED = LocalDate.of(2026, 1, 10);

    @Test
    void aToldExpiryNeedsACreationDateFirstAndThenAPositiveLifetime() {
        // Both inputs are bad here, yet NO_CREATION_DATE is reported, so the date is checked
        // before the lifetime.
        assertThat(ToldExpiry.from(null, 0).getLeft()).isEqualTo(InvalidExpiry.NO_CREATION_DATE);
        assertThat(ToldExpiry.from(CREATED, 0).getLeft()).isEqualTo(InvalidExpiry.LIFETIME_NOT_POSITIVE);
        assertThat(ToldExpiry.from(CREATED, 1).get().expiresOn()).contains(LocalDate.of(2026, 1, 11));
        // 10 January plus 30 days is 9 February.
        assertThat(ToldExpiry.from(CREATED, 30).get().expiresOn()).contains(LocalDate.of(2026, 2, 9));
    }

    @Test
    void aReadExpiryNeedsBothDatesAndAnEndNotBeforeItsStart() {
        assertThat(ReadExpiry.from(CREATED, null).getLeft()).isEqualTo(InvalidExpiry.MISSING_DATE);
        assertThat(ReadExpiry.from(CREATED, CREATED.minusDays(1)).getLeft()).isEqualTo(InvalidExpiry.ENDS_BEFORE_IT_BEGINS);
        // An end equal to its start is accepted.
        assertThat(ReadExpiry.from(CREATED, CREATED).get().expiresOn()).contains(CREATED);
    }
}
