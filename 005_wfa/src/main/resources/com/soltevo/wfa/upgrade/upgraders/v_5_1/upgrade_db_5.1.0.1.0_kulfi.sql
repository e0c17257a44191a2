-- Kulfi step 5.1.0.0.0 -> 5.1.0.1.0 (SqlUpgrader): the user's tour flag of the UI.
ALTER TABLE wfa.user ADD COLUMN IF NOT EXISTS tour_visited BOOL NOT NULL DEFAULT FALSE;
