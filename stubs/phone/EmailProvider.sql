-- Stand-in for the phone's Email app: its database EmailProvider.db, with just the columns that the app reads.
CREATE TABLE Account (_id INTEGER PRIMARY KEY, displayName TEXT, emailAddress TEXT);
CREATE TABLE Mailbox (_id INTEGER PRIMARY KEY, displayName TEXT, serverId TEXT, accountKey INTEGER, parentKey INTEGER, type INTEGER);
INSERT INTO Account VALUES (1, 'Work', 'work@example.com');
INSERT INTO Account VALUES (2, 'me@example.com', 'me@example.com');
INSERT INTO Mailbox VALUES (1, 'Archive', 'Archive', 1, -1, 1);
INSERT INTO Mailbox VALUES (2, 'Inbox', 'INBOX', 1, -1, 0);
INSERT INTO Mailbox VALUES (3, '2026', 'Archive/2026', 1, 1, 1);
INSERT INTO Mailbox VALUES (4, 'Inbox', 'INBOX', 2, -1, 0);
INSERT INTO Mailbox VALUES (5, 'Sent', 'Sent', 2, -1, 5);
