-- Seed rows of a new Console database
INSERT INTO as_edge_policy (name) VALUES ('Default policy');
GO
INSERT INTO as_edge_host (hostName, policyId) VALUES ('localhost', 1);
GO
