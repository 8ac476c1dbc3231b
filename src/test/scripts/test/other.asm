global score 41
